/*
 * Lists a file object's children into the filesystem's shared S3FileCache and keeps the returned
 * key for the caller. process must run before getKey means anything. A missing file object,
 * filesystem or cache makes process return quietly, with nothing cached.
 */
package com.dalverio.libs.amazon.vfsnew;

import com.dalverio.libs.apache.vfs.operations.CoreCacheChildren;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs.FileSystemException;

public class S3CoreCacheChildrenOperation implements CoreCacheChildren {

    private static final Log LOG = LogFactory.getLog(S3CoreCacheChildrenOperation.class);

    private final S3FileObject fileObject;
    private S3FileCache.Key key;

    public S3CoreCacheChildrenOperation(S3FileObject fileObject) {
        this.fileObject = fileObject;
    }

    public void process() throws FileSystemException {
        try {
            // The cached children are kept under the returned key; holding
            // on to the key keeps the cache entry reachable.
            if (fileObject == null) {
                return;
            }
            final S3FileSystem fs = fileObject.getFileSystem();
            if (fs == null) {
                return;
            }
            S3FileCache cache = fs.getCache();
            if (cache == null) {
                return;
            }
            key = cache.addChildren(fileObject);
        }
        catch(IOException ex) {
            // A failure while listing the children reaches the caller as a FileSystemException. No
            // key is stored in that case.
            throw new FileSystemException(ex);
        }
    }

    /**
     * Stays null until process succeeds. It also stays null when any of the three lookups returned
     * null.
     */
    public Object getKey() {
        return key;
    }

}
