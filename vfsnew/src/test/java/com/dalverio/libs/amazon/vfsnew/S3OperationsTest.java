/*
 * Tests two VFS file operations that S3 file objects offer. CoreGetPermissions reports an object's
 * owner and grants, and CoreCacheChildren caches a folder's listing. Each operation is fetched by
 * its class from getFileOperations and run with process() before its results are read.
 */
package com.dalverio.libs.amazon.vfsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalverio.libs.apache.vfs.operations.CoreCacheChildren;
import com.dalverio.libs.apache.vfs.operations.CoreGetPermissions;

import java.util.Arrays;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.jclouds.blobstore.domain.BlobAccess;
import org.junit.Test;

public class S3OperationsTest {

    /**
     * Resolves the path, gets its CoreGetPermissions operation and runs it, so the caller can read
     * the owner and the permissions right away.
     */
    private static CoreGetPermissions permissions(String path) throws FileSystemException {
        CoreGetPermissions op = (CoreGetPermissions) LocalS3.resolve(path).getFileOperations()
            .getOperation(CoreGetPermissions.class);
        op.process();
        return op;
    }

    @Test
    public void permissionsGiveOwnerAndGrants() throws Exception {
        LocalS3.put("perm/a.txt", "a");
        LocalS3.BLOBS.setBlobAccess(LocalS3.BUCKET, "perm/a.txt", BlobAccess.PUBLIC_READ);
        CoreGetPermissions op = permissions("perm/a.txt");
        // The owner only needs to be non-empty and must not be the "No ..." text given when there
        // is no ACL.
        assertTrue(op.getOwner(), op.getOwner().length() > 0 && !op.getOwner().startsWith("No "));
        String grants = op.getPermissions();
        // The grants come in no fixed order.
        assertTrue(grants, grants.matches("(\\[[^\\]]+ : [A-Z_]+\\]){2}"));
        // One of the two grants must be the AllUsers READ grant added by the public-read access
        // set above.
        assertTrue(grants, grants.contains("[http://acs.amazonaws.com/groups/global/AllUsers : READ]"));

        // A missing object reports "No ACL" for both the owner and the permissions instead of
        // throwing.
        CoreGetPermissions missing = permissions("perm/missing.txt");
        assertEquals("No ACL", missing.getOwner());
        assertEquals("No ACL", missing.getPermissions());
    }

    @Test
    public void cachedChildrenServeListings() throws Exception {
        LocalS3.put("cache/a.txt", "a");
        LocalS3.put("cache/sub/b.txt", "b");
        FileObject folder = LocalS3.resolve("cache");
        CoreCacheChildren op = (CoreCacheChildren) folder.getFileOperations().getOperation(CoreCacheChildren.class);
        op.process();
        // After process(), the operation holds a key for the cache entry it made.
        assertNotNull(op.getKey());

        // These objects are added after the listing was cached, so they must not show up in the
        // listings that follow.
        LocalS3.put("cache/late.txt", "c");
        LocalS3.put("cache/sub/late.txt", "c");
        // The folder still lists only a.txt and sub, and sub still lists only b.txt, so the cache
        // also serves the nested folder.
        assertEquals(Arrays.asList(LocalS3.resolve("cache/a.txt"), LocalS3.resolve("cache/sub")),
            Arrays.asList(folder.getChildren()));
        assertEquals(Arrays.asList(LocalS3.resolve("cache/sub/b.txt")),
            Arrays.asList(LocalS3.resolve("cache/sub").getChildren()));
        // The cache entry lives while its key is held.
        assertNotNull(op.getKey());
    }
}
