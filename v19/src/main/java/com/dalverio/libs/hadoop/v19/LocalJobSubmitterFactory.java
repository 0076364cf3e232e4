/*
 * Chooses a submitter for a submission: for the three 0.19 versions it returns a LocalJobSubmitter
 * only when the configured tracker address is local, and null for any other address, while any
 * other version throws IllegalArgumentException.
 */
package com.dalverio.libs.hadoop.v19;

import com.dalverio.studio.hadoop.client.mapred.JobConstants;
import com.dalverio.studio.hadoop.client.mapred.JobSubmission;
import com.dalverio.studio.hadoop.client.mapred.JobSubmitterFactory;

import org.apache.commons.lang.ObjectUtils;

public class LocalJobSubmitterFactory implements JobSubmitterFactory {

  @Override
  public LocalJobSubmitter newJobSubmitter(JobSubmission submission) {
    switch (submission.getHadoopVersion()) {
      case VERSION_0_19_0:
      case VERSION_0_19_1:
      case VERSION_0_19_2:
        String address = submission.getHadoopConfiguration().getString(JobConstants.JOB_TRACKER.toString());
        // ObjectUtils.equals is null-safe, so a missing tracker address also leads to null.
        if( !ObjectUtils.equals("local", address) ) {
          // Only the local job runner can submit
          return null;
        }
        return new LocalJobSubmitter(submission);
      default:
        throw new IllegalArgumentException("Cannot handle HadoopVersion " + submission.getHadoopVersion());
    }
  }

}
