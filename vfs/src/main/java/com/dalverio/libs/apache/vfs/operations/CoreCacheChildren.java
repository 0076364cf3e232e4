/*
 * Declares a FileOperation that exposes a key, which may be null.
 */
package com.dalverio.libs.apache.vfs.operations;

import javax.annotation.CheckForNull;

import org.apache.commons.vfs.operations.FileOperation;

public interface CoreCacheChildren extends FileOperation {
    @CheckForNull Object getKey();
}
