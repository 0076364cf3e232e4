package com.dalverio.studio.hadoop.client.mapred;

/**
 * The Hadoop version a job is submitted to.
 */
public enum HadoopVersion {
  VERSION_0_19_0,
  VERSION_0_19_1,
  VERSION_0_19_2,
  VERSION_0_20_2
}
