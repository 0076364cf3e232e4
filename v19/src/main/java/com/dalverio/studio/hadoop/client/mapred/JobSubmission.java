package com.dalverio.studio.hadoop.client.mapred;

import java.io.File;

/**
 * A job as the caller hands it to a submitter: the Hadoop version, the configuration and the jar
 * that holds the job's classes.
 */
public class JobSubmission {

  private final HadoopVersion hadoopVersion;
  private final HadoopConfiguration hadoopConfiguration;
  private final File jarFile;

  public JobSubmission(HadoopVersion hadoopVersion, HadoopConfiguration hadoopConfiguration, File jarFile) {
    this.hadoopVersion = hadoopVersion;
    this.hadoopConfiguration = hadoopConfiguration;
    this.jarFile = jarFile;
  }

  public HadoopVersion getHadoopVersion() {
    return hadoopVersion;
  }

  public HadoopConfiguration getHadoopConfiguration() {
    return hadoopConfiguration;
  }

  public File getJarFile() {
    return jarFile;
  }
}
