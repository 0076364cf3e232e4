/*
 * Caches child listings of S3 folders for the filesystem. An entry lives only while its Key is
 * strongly held elsewhere. getChildren serves any folder at or below a cached root by filtering
 * that root's stored list. It returns null when no root covers the folder, and the caller then
 * lists from S3.
 */
package com.dalverio.libs.amazon.vfsnew;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.collections15.map.ReferenceMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;

public class S3FileCache {

    private static final Log LOG = LogFactory.getLog(S3FileCache.class);

    private final S3FileSystem fs;

    /**
     * Key equality follows the root file object. Two keys for the same root therefore replace each
     * other in the map.
     */
    public static final class Key {

        @Nonnull private final FileObject root;

        public Key(FileObject root) {
            this.root = root;
        }

        @Override
        public int hashCode() {
            return root.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Key)) {
                return false;
            }
            Key other = (Key)obj;
            return root.equals(other.root);
        }

    }

    /**
     * The keys are weak and the values are hard. Dropping the last outside reference to a Key lets
     * its listing be reclaimed.
     */
    private final Map<Key, FileObject[]> cache
        = new ReferenceMap<Key, FileObject[]>(ReferenceMap.WEAK,
                                              ReferenceMap.HARD);

    public S3FileCache(S3FileSystem fs) {
        this.fs = fs;
    }

    public Key addChildren(S3FileObject parent) throws IOException {
        Key key = new Key(parent);
        // The listing is passed a null second argument, unlike the "/" used for a direct listing
        // in S3FileObject.
        FileObject[] children = S3FileUtils.getChildren(parent, null);
        cache.put(key, children);
        return key;
    }

    public FileObject[] getChildren(FileObject parent) throws FileSystemException {
        for(Map.Entry<Key, FileObject[]> e: cache.entrySet()) {
            FileObject root = e.getKey().root;
            // Walks up from parent through its ancestors in the same filesystem, comparing each to
            // the root by identity. For example, with root /a and parent /a/b, the walk reaches /a
            // and matches.
            for(FileObject dir = parent;
                dir != null && dir.getFileSystem() == parent.getFileSystem();
                dir = dir.getParent()) {
                if (dir == root) {
                    List<FileObject> out = new ArrayList<FileObject>();
                    for (FileObject child: e.getValue()) {
                        // Only direct children of parent are kept, matched by identity, so a
                        // covered folder with none yields an empty array rather than null.
                        if (child.getParent() == parent) {
                            out.add(child);
                        }
                    }
                    return out.toArray(new FileObject[out.size()]);
                }
            }
        }
        return null;
    }

}
