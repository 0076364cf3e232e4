/*
 * Declares a FileOperation taking source and destination FileObjects, with no checked exception.
 */
package com.dalverio.libs.apache.vfs.operations;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.operations.FileOperation;

public interface CoreFileCopy extends FileOperation {
    void copy(final FileObject srcFile, final FileObject destFile);
}
