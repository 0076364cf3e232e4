/*
 * Declares a FileOperation that takes a region (start, length) and reports a block size and
 * DfsBlock ranges.
 */
package com.dalverio.libs.apache.vfs.operations;

import org.apache.commons.vfs.operations.FileOperation;

public interface DfsGetBlocks extends FileOperation {
    void setRegion(long start, long len);

    long getDfsBlockSize();
    DfsBlock[] getDfsBlocks();
}
