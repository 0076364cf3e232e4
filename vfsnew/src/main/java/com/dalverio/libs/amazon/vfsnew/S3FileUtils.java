package com.dalverio.libs.amazon.vfsnew;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.provider.UriParser;
import org.apache.http.conn.ConnectionReleaseTrigger;

/**
 * S3 File utilities
 */
class S3FileUtils {
    private static final Log LOG = LogFactory.getLog(S3FileUtils.class);
    /** Folder marker suffix. */
    static final String FOLDER_SUFFIX = "_$folder$";
    /** The maximum number of object keys in a 'list' request. */
    static final int CHUNK_SIZE = 1000;
    static final String PATH_SEPARATOR = "/";

    /**
     * Converts a file path into an absolute S3-like path.
     * <ul>
     *     <li>trims empty path segments;</li>
     *     <li>converts multiple file separators into one.</li>
     * </ul>
     *
     * @param file The path to convert.
     *
     * @return The absolute path.
     */
    static String toAbsolutePath(String file) {
        // Leading slashes are dropped and runs of slashes collapse to one, for example "//a//b/c/"
        // becomes "a/b/c". Input that is empty or only slashes gives "".
        StringBuilder out = new StringBuilder();
        // This starts true so that slashes before the first other character are skipped.
        boolean slashFlag = true;

        for (int i = 0; i < file.length(); i++) {
            char ch = file.charAt(i);

            if (slashFlag) {
                if (ch == '/')
                    continue;
                else {
                    slashFlag = false;
                    out.append(ch);
                }
            }
            else {
                if (ch == '/')
                    slashFlag = true;

                out.append(ch);
            }
        }

        // Drop a trailing slash.
        if (out.length() > 0 && out.charAt(out.length() - 1) == '/')
            out.setLength(out.length() - 1);

        return out.toString();
    }

    /**
     * Converts a key of a summary or distinct result from the {@link ObjectListing} to entry key.
     *
     * @param key The key to convert.
     *
     * @return The path for entry with this key.
     */
    static String toEntryKey(String key) {
        // For example "dir_$folder$" becomes "dir"; any other key is returned unchanged.
        if (key.endsWith(FOLDER_SUFFIX))
            return key.substring(0, key.length() - FOLDER_SUFFIX.length());

        return key;
    }

    /**
     * Gets parent entry name.
     *
     * @param file The file to get the parent entry name.
     *
     * @return The name of the parent file, or <code>null</code> if no parent entry exists.
     */
    static String getParentName(String file) {
        // For example "a/b/c" gives "a/b" and "a" gives null. A trailing slash is not trimmed
        // first, so "a/" gives "a".
        int idx = file.lastIndexOf('/');

        if (idx == -1)
            return null;

        return file.substring(0, idx);
    }

    /**
     * Adds the child to the collection with all non-existing parents in the hierarchy.
     *
     * @param out The collection.
     * @param parent The parent to which children items are added.
     * @param file The child.
     *
     * @throws FileSystemException Passed through.
     */
    private static void addChild(@Nonnull Map<FileName,FileObject> out,S3FileObject parent,
                                 S3FileObject file) throws FileSystemException {
        FileName name = file.getName();
        // An entry already present under this name is replaced by the newer object.
        out.put(name, file);

        FileObject tmp = file.getParent();

        // Walks up from the child, adding each missing ancestor below the listing parent. A deep
        // key therefore also yields its intermediate folders. The walk stops at the parent, at a
        // non-S3 object, or at the first ancestor already added.
        while (tmp instanceof S3FileObject && tmp != parent) {
            file = (S3FileObject)tmp;

            name = file.getName();

            if (out.containsKey(name)) // The entire parents hierarchy has been already created.
                break;

            // Dummy folders, created if are nor virtual and therefore have no summary.
            if (!file.isAttached())
                file.setData(null, FileType.FOLDER);

            out.put(name, file);

            tmp = file.getParent();
        }
    }

    /**
     * Adds chidren from object listing to provided collection.
     *
     * @param out The collection to which the children are added.
     * @param parent The parent object.
     * @param listing The object listing.
     *
     * @throws FileSystemException Propagated.
     */
    private static void addChildren(@Nonnull Map<FileName,FileObject> out,
                                    @Nonnull S3FileObject parent,
                                    @Nonnull ObjectListing listing) throws FileSystemException {
        S3FileSystem fs = parent.getFileSystem();
        LOG.info("Prefix " + listing.getPrefix());

        if (listing.getObjectSummaries() != null) {
            for (S3ObjectSummary s : listing.getObjectSummaries()) {
                String name = s.getKey();
                FileType type;

                // In Hadoop mode a marker key is stripped of its suffix and becomes a folder. With
                // that mode off, plain keys stay FILE_OR_FOLDER.
                if (fs.isHadoopMode() && name.endsWith(FOLDER_SUFFIX)) {
                    name = name.substring(0, name.length() - FOLDER_SUFFIX.length());
                    type = FileType.FOLDER;
                }
                else
                    // Hadoop-compatible mode: Cannot resolve type conflict. We are forced to detect it on request.
                    type = fs.isHadoopMode() ? FileType.FILE : FileType.FILE_OR_FOLDER;

                // Keys are encoded so their characters are not read as URI syntax when resolved.
                S3FileObject fo = (S3FileObject)fs.resolveFile(UriParser.encode(name));
                fo.setData(s, type);

                addChild(out, parent, fo);
            }
        }

        if (listing.getCommonPrefixes() != null) {
            for (String name : listing.getCommonPrefixes()) {
                LOG.info("Common prefix " + name);
                // Common prefixes end with the delimiter. Only a "/" is stripped, so other
                // separators stay in the name.
                if (name.endsWith(S3FileUtils.PATH_SEPARATOR))
                    name = name.substring(0, name.length() - S3FileUtils.PATH_SEPARATOR.length());

                LOG.info("Common prefix now " + name);
                S3FileObject fo = (S3FileObject)fs.resolveFile(UriParser.encode(name));
                FileType type = fs.isHadoopMode() ? FileType.FOLDER : FileType.FILE_OR_FOLDER;
                fo.setData(null, type);

                addChild(out, parent, fo);
            }
        }

    }

    /**
     * Gets and saves the list of direct and virtual children of this object.
     *
     * @param parent The parent to get the children for.
     * @param separator The directory separator.
     *
     * @return Children
     *
     * @throws IOException If the listing fails.
     */
    @Nonnull
    static FileObject[] getChildren(@Nonnull S3FileObject parent, @CheckForNull String separator) throws IOException {
        LOG.info("Listing children of " + parent);
        // Keyed by FileName, so a name reached through a summary, a common prefix or an ancestor
        // walk appears once. The TreeMap also returns the children sorted by name.
        Map<FileName, FileObject> out = new TreeMap<FileName,FileObject>();

        S3FileSystem fs = parent.getFileSystem();
        AmazonS3 service = fs.getService();
        // A null separator lists every key under the prefix, not just direct children. addChild
        // then supplies the intermediate folders.
        ListObjectsRequest req = new ListObjectsRequest(fs.getBucketName(), parent.getPrefix(), null, separator, null);

        ObjectListing list = service.listObjects(req);
        addChildren(out, parent, list);

        // S3 returns results in pages, so all pages are fetched and held in memory before
        // returning.
        while (list.isTruncated()) {
            list = service.listNextBatchOfObjects(list);
            addChildren(out, parent, list);
        }

        return out.values().toArray(new FileObject[out.size()]);
    }

    /**
     * Closes the input stream and aborts the connection if necessary.
     *
     * @param in The input stream to close.
     *
     * @throws IOException If the stream cannot be closed.
     */
    static void close(InputStream in) throws IOException {
        // Aborting drops the HTTP connection. A plain close, as the warning notes, may hang while
        // unread content remains.
        if (in instanceof ConnectionReleaseTrigger) {
            LOG.debug("Aborting S3 connection.");
            ((ConnectionReleaseTrigger) in).abortConnection();
        }
        else {
            LOG.warn("Calling close() on S3 - may hang temporarily if data remains in the content buffer.");
            in.close();
        }
    }
}
