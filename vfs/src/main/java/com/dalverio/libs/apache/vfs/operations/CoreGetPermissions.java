/*
 * Declares a FileOperation returning owner, group and permissions as strings.
 */
package com.dalverio.libs.apache.vfs.operations;

import org.apache.commons.vfs.operations.FileOperation;

public interface CoreGetPermissions extends FileOperation {
    String getOwner();
    String getGroup();

    String getPermissions();
}
