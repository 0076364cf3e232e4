/*
 * Runs a submission on Hadoop's local job runner: its configuration entries are copied into a new
 * JobConf, the jar is set and the tracker is forced to local, then the job is run and its Hadoop
 * ID is converted to the client's JobID.
 */
package com.dalverio.libs.hadoop.v19;

import com.dalverio.studio.hadoop.client.mapred.JobConstants;
import com.dalverio.studio.hadoop.client.mapred.JobSubmission;
import com.dalverio.studio.hadoop.client.mapred.JobSubmitter;
import com.dalverio.studio.hadoop.client.mapred.data.JobID;

import java.util.Map;

import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RunningJob;

/**
 * Submits job using the LocalJobRunner
 *
 */

public class LocalJobSubmitter implements JobSubmitter {


  private final JobSubmission submission;

  public LocalJobSubmitter(JobSubmission submission) {
    this.submission = submission;
  }

  @Override
  public JobID call() throws Exception {
    JobConf conf = new JobConf();
    for (Map.Entry<String, String> e : submission.getHadoopConfiguration().entrySet()) {
      conf.set(e.getKey(), e.getValue());
    }
    conf.setJar(String.valueOf(submission.getJarFile()));
    // This is set after the copy loop, so it overrides any tracker address taken from the
    // submission's configuration.
    conf.set(JobConstants.JOB_TRACKER.toString(), "local");

    // JobClient.runJob blocks until the job completes and throws an IOException if the job fails.
    RunningJob runningJob = JobClient.runJob(conf);
    org.apache.hadoop.mapred.JobID id = runningJob.getID();
    return new JobID(id.getJtIdentifier(), id.getId());
  }

}
