package com.dalverio.studio.hadoop.client.mapred.data;

/**
 * The ID of a submitted job: the job tracker's identifier and the job's number.
 */
public class JobID {

  private final String jtIdentifier;
  private final int id;

  public JobID(String jtIdentifier, int id) {
    this.jtIdentifier = jtIdentifier;
    this.id = id;
  }

  public String getJtIdentifier() {
    return jtIdentifier;
  }

  public int getId() {
    return id;
  }
}
