package com.dalverio.libs.hadoop.v19;

import com.dalverio.studio.hadoop.client.mapred.HadoopConfiguration;
import com.dalverio.studio.hadoop.client.mapred.HadoopVersion;
import com.dalverio.studio.hadoop.client.mapred.JobConstants;
import com.dalverio.studio.hadoop.client.mapred.JobSubmission;
import com.dalverio.studio.hadoop.client.mapred.JobSubmitter;
import com.dalverio.studio.hadoop.client.mapred.data.JobID;

import java.io.File;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.lib.LongSumReducer;
import org.apache.hadoop.mapred.lib.TokenCountMapper;

/**
 * Example caller in the place of the studio: submits a word count of the text files in an input
 * folder to the local job runner, through LocalJobSubmitterFactory.
 * Usage: WordCountExample INPUT_DIR OUTPUT_DIR
 */
public class WordCountExample {

  public static JobSubmission wordCount(File input, File output) throws Exception {
    HadoopConfiguration conf = new HadoopConfiguration();
    conf.put(JobConstants.JOB_TRACKER.toString(), "local");
    conf.put("mapred.mapper.class", TokenCountMapper.class.getName());
    conf.put("mapred.reducer.class", LongSumReducer.class.getName());
    conf.put("mapred.output.key.class", Text.class.getName());
    conf.put("mapred.output.value.class", LongWritable.class.getName());
    conf.put("mapred.input.dir", input.getAbsolutePath());
    conf.put("mapred.output.dir", output.getAbsolutePath());
    // The jar that holds the mapper and reducer classes.
    File jar = new File(TokenCountMapper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    return new JobSubmission(HadoopVersion.VERSION_0_19_2, conf, jar);
  }

  public static void main(String[] args) throws Exception {
    JobSubmitter submitter = new LocalJobSubmitterFactory().newJobSubmitter(
        wordCount(new File(args[0]), new File(args[1])));
    JobID id = submitter.call();
    System.out.println("Job " + id.getJtIdentifier() + "_" + id.getId() + " done; counts in "
        + new File(args[1], "part-00000"));
  }
}
