/*
 * Tests LocalJobSubmitterFactory: one test runs a real word count built by WordCountExample on the
 * local runner and reads its output file, and the others check which submissions the factory
 * accepts. The submission helper builds a submission with a version, an optional tracker and no
 * jar, which is enough for the factory to make its choice.
 */
package com.dalverio.libs.hadoop.v19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalverio.studio.hadoop.client.mapred.HadoopConfiguration;
import com.dalverio.studio.hadoop.client.mapred.HadoopVersion;
import com.dalverio.studio.hadoop.client.mapred.JobConstants;
import com.dalverio.studio.hadoop.client.mapred.JobSubmission;
import com.dalverio.studio.hadoop.client.mapred.JobSubmitter;
import com.dalverio.studio.hadoop.client.mapred.data.JobID;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalJobSubmitterFactoryTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final LocalJobSubmitterFactory factory = new LocalJobSubmitterFactory();

  /**
   * Builds a submission with no jar; a null tracker leaves the tracker key unset, and the factory
   * is expected to refuse that just as it refuses a remote tracker.
   */
  private static JobSubmission submission(HadoopVersion version, String tracker) {
    HadoopConfiguration conf = new HadoopConfiguration();
    if (tracker != null) {
      conf.put(JobConstants.JOB_TRACKER.toString(), tracker);
    }
    return new JobSubmission(version, conf, null);
  }

  @Test
  public void callRunsWordCountOnLocalRunner() throws Exception {
    File input = tmp.newFolder("in");
    // The two files hold 9 words in all: to 2, be 3 (two here and one in b.txt), or 1, not 1 and
    // quick 1.
    Files.write(new File(input, "a.txt").toPath(), "to be or\nnot to be\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(input, "b.txt").toPath(), "be quick\n".getBytes(StandardCharsets.UTF_8));
    // The output folder is only named, not created, because Hadoop's output format refuses to
    // write into an output directory that already exists.
    File output = new File(tmp.getRoot(), "out");

    JobSubmission submission = WordCountExample.wordCount(input, output);
    JobSubmitter submitter = factory.newJobSubmitter(submission);
    // A tracker that the submission sets by itself must not reach Hadoop.
    submission.getHadoopConfiguration().put(JobConstants.JOB_TRACKER.toString(), "localhost:1");
    JobID id = submitter.call();

    // The ID still names the local runner, so the tracker put into the configuration after the
    // submitter was made did not take effect.
    assertEquals("local", id.getJtIdentifier());
    assertTrue(id.getId() > 0);
    List<String> counts = Files.readAllLines(new File(output, "part-00000").toPath(), StandardCharsets.UTF_8);
    // One reducer writes a single part-00000 file, with the keys sorted as Text and each line
    // holding a word, a tab and its LongSumReducer total.
    assertEquals(Arrays.asList("be\t3", "not\t1", "or\t1", "quick\t1", "to\t2"), counts);
  }

  @Test
  public void factoryTakesOnlyLocal019Submissions() {
    // For each 0.19 version, the factory should return a LocalJobSubmitter only when the tracker
    // is "local", and null for a remote tracker or for no tracker at all.
    for (HadoopVersion version : Arrays.asList(HadoopVersion.VERSION_0_19_0, HadoopVersion.VERSION_0_19_1,
        HadoopVersion.VERSION_0_19_2)) {
      assertTrue(factory.newJobSubmitter(submission(version, "local")) instanceof LocalJobSubmitter);
      assertNull(factory.newJobSubmitter(submission(version, "localhost:9001")));
      assertNull(factory.newJobSubmitter(submission(version, null)));
    }
  }

  /**
   * A version other than 0.19 throws an exception instead of returning null, even when the tracker
   * is "local".
   */
  @Test(expected = IllegalArgumentException.class)
  public void factoryRejectsOtherVersions() {
    factory.newJobSubmitter(submission(HadoopVersion.VERSION_0_20_2, "local"));
  }
}
