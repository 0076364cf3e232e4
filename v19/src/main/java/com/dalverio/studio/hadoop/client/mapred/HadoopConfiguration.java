package com.dalverio.studio.hadoop.client.mapred;

import java.util.HashMap;

/**
 * Hadoop configuration properties of a submission.
 */
public class HadoopConfiguration extends HashMap<String, String> {

  public String getString(String key) {
    return get(key);
  }
}
