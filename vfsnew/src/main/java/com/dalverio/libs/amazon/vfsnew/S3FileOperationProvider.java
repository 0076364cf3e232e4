/*
 * Exposes the S3-specific operations to the VFS operation framework. collectOperations advertises
 * only CoreGetPermissions for S3 file objects. getOperation also builds a CoreCacheChildren
 * operation, and it rejects any other class with a FileSystemException.
 */
package com.dalverio.libs.amazon.vfsnew;

import com.dalverio.libs.apache.vfs.operations.CoreCacheChildren;
import com.dalverio.libs.apache.vfs.operations.CoreGetPermissions;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.operations.FileOperation;
import org.apache.commons.vfs.operations.FileOperationProvider;

public class S3FileOperationProvider implements FileOperationProvider {

    private static final Log LOG = LogFactory.getLog(S3FileOperationProvider.class);

    public void collectOperations(Collection operationsList, FileObject file) throws FileSystemException {
        if (!(file instanceof S3FileObject)) {
            return;
        }

        operationsList.add(CoreGetPermissions.class);
    }

    public FileOperation getOperation(FileObject file, Class operationClass) throws FileSystemException {
        // The classes are compared by identity, so a subtype or subinterface of a supported class
        // falls through to the exception.
        if (operationClass == CoreGetPermissions.class) {
            // The cast assumes an S3 file object; another kind of file makes it throw
            // ClassCastException.
            return new S3CoreGetPermissionsOperation((S3FileObject)file);
        } else if (operationClass == CoreCacheChildren.class) {
            return new S3CoreCacheChildrenOperation((S3FileObject)file);
        }
        throw new FileSystemException("Unsupported operation " + operationClass);
    }

}
