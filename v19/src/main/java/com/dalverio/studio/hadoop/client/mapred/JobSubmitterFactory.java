package com.dalverio.studio.hadoop.client.mapred;

/**
 * Gives a submitter for a submission, or null when it cannot submit it.
 */
public interface JobSubmitterFactory {
  JobSubmitter newJobSubmitter(JobSubmission submission);
}
