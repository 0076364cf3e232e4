/*
 * Declares a FileOperation that reports an int replication value.
 */
package com.dalverio.libs.apache.vfs.operations;

import org.apache.commons.vfs.operations.FileOperation;

public interface DfsGetReplication extends FileOperation {
    int getReplication();
}
