package com.dalverio.studio.hadoop.client.mapred;

import com.dalverio.studio.hadoop.client.mapred.data.JobID;

import java.util.concurrent.Callable;

/**
 * Submits one job; call() returns the ID of the job it ran.
 */
public interface JobSubmitter extends Callable<JobID> {
}
