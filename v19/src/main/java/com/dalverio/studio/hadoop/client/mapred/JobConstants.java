package com.dalverio.studio.hadoop.client.mapred;

/**
 * Hadoop configuration keys; toString() gives the property key.
 */
public enum JobConstants {
  JOB_TRACKER("mapred.job.tracker");

  private final String key;

  JobConstants(String key) {
    this.key = key;
  }

  @Override
  public String toString() {
    return key;
  }
}
