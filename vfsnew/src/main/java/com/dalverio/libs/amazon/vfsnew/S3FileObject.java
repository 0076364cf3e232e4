package com.dalverio.libs.amazon.vfsnew;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Date;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.io.input.ProxyInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.RandomAccessContent;
import org.apache.commons.vfs.provider.AbstractFileObject;
import org.apache.commons.vfs.util.MonitorOutputStream;
import org.apache.commons.vfs.util.RandomAccessMode;

public class S3FileObject extends AbstractFileObject {

    private static final Log LOG = LogFactory.getLog(S3FileObject.class);

    @Nonnull private final S3FileSystem fs;

    // Can be null even for existing files, if we know it represents
    // e.g. an empty folder or we haven't yet checked.
    @CheckForNull private S3ObjectSummary summary;

    // If null, we haven't yet checked type.
    @CheckForNull private FileType type;

    /**
     * Creates an S3 file object. Its type is determined when it is attached.
     * In Amazon mode, the type will be FILE_OR_FOLDER (or IMAGINARY if not there).
     * In Hadoop mode, the type will be FILE or FOLDER as indicated by the existence of
     * the appropriate objects (or IMAGINARY if not there).
     * @param name the VFS name
     * @param fs the filesystem
     */
    public S3FileObject(FileName name, S3FileSystem fs) {
        super(name, fs);
        this.fs = fs;
    }

    @Override
    public S3FileSystem getFileSystem() {
        return fs;
    }

    /**
     * Sets summary and type together, so the type never describes a summary it was not derived
     * from.
     */
    void setData(S3ObjectSummary summary, FileType type) {
        this.summary = summary;
        this.type = type;
    }

    public String getKey() throws FileSystemException {
        // Assume that VFS withholds any backslashes, etc.
        return S3FileUtils.toAbsolutePath(getName().getPathDecoded());
    }

    /**
     * Prefers the stored summary key, which in Hadoop mode may carry the _$folder$ suffix, over
     * the key derived from the name.
     */
    String getActualKey() throws FileSystemException {
        S3ObjectSummary s = summary;
        if (s != null) {
            return s.getKey();
        } else {
            return getKey();
        }
    }

    /**
     * Gets the prefix for the key. This will be the path, as an S3 object key,
     * normally with a trailing slash.
     */
    String getPrefix() throws FileSystemException {
        // An empty key stays empty, so the bucket root lists with no prefix. For example, "a/b"
        // becomes "a/b/", and "a/b/" is unchanged.
        String prefix = getKey();
        if (prefix.length() > 0 && !prefix.endsWith("/")) {
            prefix += "/";
        }
        return prefix;
    }

    /**
     * S3 lists keys in lexicographic order, and a key sorts before any longer key that starts with
     * it. So one key is enough to find an exact match. On a mismatch, state is left untouched.
     */
    private boolean doAttach(String key, FileType type) throws IOException {
        // Fetch the first object with the key as prefix and accept it only
        // if its key matches exactly.
        final AmazonS3 service = fs.getService();
        final ObjectListing l = service.listObjects(
            new ListObjectsRequest()
            .withBucketName(fs.getBucketName())
            .withPrefix(key).withMaxKeys(1));
        if (l.getObjectSummaries().isEmpty()) {
            return false;
        }
        final S3ObjectSummary s = l.getObjectSummaries().get(0);
        if (!key.equals(s.getKey())) {
            return false;
        }
        setData(s, type);
        return true;
    }

    /**
     * Uses the current key to attempt to fetch information about the type
     * of the object, in case it is null.
     * @throws IOException possibly, if s3 is not directly accessible.
     */
    private void doReattach() throws IOException {

        // A known type (from attach, injectType, createFolder or a completed write) skips all S3
        // requests.
        if (type != null) {
            return;
        }

        // In Hadoop mode, folders are marked by objects whose key has
        // a _$folder$ suffix. Existence and type resolve as follows:
        // 1) if there is a summary, use its key. If it ends in _$folder$,
        //    it's a folder, otherwise it's a file.
        // 2) otherwise, try the file key and then the _$folder$ key.
        // 3) if neither exists, but children exist, it's a folder;
        //    if nothing exists, it doesn't (yet) exist.
        String skey = null;
        if (summary != null) {
            skey = summary.getKey();
            // If the stored summary no longer matches an object exactly, the name-based checks
            // below follow.
            if (doAttach(skey, inferType(skey))) {
                return;
            }
        }

        final String key = getKey();

        // If key is empty, it must be a directory, so doAttach would fail anyway.
        if (key.length() == 0) {
            setData(null, fs.isHadoopMode() ? FileType.FOLDER : FileType.FILE_OR_FOLDER);
            return;
        }

        // Do we have a valid object at key?
        if (!key.equals(skey) &&
            doAttach(key, fs.isHadoopMode() ? FileType.FILE : FileType.FILE_OR_FOLDER)) {
            // Yes - there is an object
            return;
        }

        if (fs.isHadoopMode()) {
            String fkey = key + S3FileUtils.FOLDER_SUFFIX;
            if (!fkey.equals(skey) && doAttach(fkey, FileType.FOLDER)) {
                return;
            }
        }

        final AmazonS3 service = fs.getService();
        // Is this a folder by virtue of having contents under it?
        final ObjectListing listing = service.listObjects(
            new ListObjectsRequest(fs.getBucketName(), key + "/",
                                   null, "/", 1));
        if (listing.getObjectSummaries().isEmpty() &&
            listing.getCommonPrefixes().isEmpty()) {
            // No real objects underneath, and no contents.
            setData(null, FileType.IMAGINARY);
            return;
        }
        // Otherwise, it's a folder in some sense.
        setData(null, fs.isHadoopMode() ? FileType.FOLDER : FileType.FILE_OR_FOLDER);
    }

    private FileType inferType(String key) {
        if (!fs.isHadoopMode()) {
            return FileType.FILE_OR_FOLDER;
        }
        if (key.endsWith(S3FileUtils.FOLDER_SUFFIX)) {
            return FileType.FOLDER;
        }
        return FileType.FILE;
    }

    /**
     * Attaches and determines the type of the object.
     */
    @Override
    protected void doAttach() throws Exception {
        super.doAttach();
        doReattach();
    }

    @Override
    protected void doDetach() throws Exception {
        // Clearing the type makes the next doReattach query S3 again. The summary is kept and
        // tried first.
        type = null;
        super.doDetach();
    }

    /**
     * Set the type of the file. We assume that this is confirmed, and set
     * and save it. It remains until detach.
     * @param fileType
     */
    @Override
    protected void injectType(FileType fileType) {
        super.injectType(fileType);
        // Stored after super so that doReattach, which returns early once type is set, will not
        // override it.
        type = fileType;
    }

    /**
     * We assume that onChange means our content may have changed, and
     * reattach.
     */
    @Override
    protected void onChange() throws Exception {
        super.onChange();
        // doDetach here clears only the type, and doReattach then re-queries S3 without calling
        // super.doAttach.
        if (isAttached()) {
            // Do not preserve any attached state.
            doDetach();
            doReattach();
        }
    }

    /**
     * The type is determined at attach.
     */
    protected FileType doGetType() throws Exception {
        // Null until attached.
        return type;
    }

    /**
     * Creates a folder. In Hadoop mode this stores an empty _$folder$
     * marker object; otherwise only the type is set.
     * @throws Exception
     */
    protected void doCreateFolder() throws Exception {
        if (fs.isHadoopMode()) {
            final String fkey = getKey() + S3FileUtils.FOLDER_SUFFIX;
            // The Hadoop marker is an empty object. The summary is unchanged, so size and modified
            // time keep their earlier values or 0.
            fs.getService().putObject(fs.getBucketName(), fkey, new NullInputStream(0), null);
            type = FileType.FOLDER;
        } else {
            type = FileType.FILE_OR_FOLDER;
        }
    }


    /**
     * Lists the children, taking them from the filesystem cache when
     * it has them, otherwise from S3.
     * @return file objects, including folders, contained in this folder object.
     * @throws Exception
     */
    protected FileObject[] doListChildrenResolved() throws Exception {
        // The cache returns null when no cached root covers this folder. S3 is then listed with
        // "/", giving direct children only.
        final String prefix = getPrefix();
        LOG.info("Listing children of " + prefix);
        S3FileCache cache = fs.getCache();
        FileObject[] children = null;
        if (cache != null) {
            children = cache.getChildren(this);
        }
        if (children == null) {
            children = S3FileUtils.getChildren(this, "/");
        }
        return children;
    }

    /**
     * Not supported; children are listed by {@link #doListChildrenResolved()}.
     * @throws Exception
     */
    protected String[] doListChildren() throws Exception {
        throw new UnsupportedOperationException("Should have used doListChildrenResolved.");
    }


    /**
     * Gets the content size (works if the object exists at all, and the
     * summary was fetched, even if not a file type).
     * @throws Exception
     */
    protected long doGetContentSize() throws Exception {
        S3ObjectSummary m = summary;
        // 0 when there is no summary, e.g. the bucket root or a folder known only by its contents.
        if (m == null) return 0;
        return m.getSize();
    }

    protected long doGetLastModifiedTime() throws Exception {
        S3ObjectSummary m = summary;
        if (m == null) return 0;
        Date d = m.getLastModified();
        if (d == null) return 0;
        return d.getTime();
    }

    /**
     * Reads the object content; reads fail if the thread is interrupted.
     * @throws Exception
     */
    protected InputStream doGetInputStream() throws Exception {
        final AmazonS3 service = fs.getService();
        final S3Object object = service.getObject(fs.getBucketName(), getKey());
        // Every read and skip throws InterruptedIOException if the interrupt flag is set.
        // Thread.interrupted also clears the flag.
        return new ProxyInputStream(object.getObjectContent()) {
            private void check() throws InterruptedIOException {
                // Poor man's interruption check.
                if (Thread.interrupted()) {
                    throw new InterruptedIOException();
                }
            }

            @Override
            public int read() throws IOException {
                check();
                return super.read();
            }

            @Override
            public int read(byte[] b) throws IOException {
                check();
                return super.read(b);
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                check();
                return super.read(b, off, len);
            }

            @Override
            public long skip(long n) throws IOException {
                check();
                return super.skip(n);
            }

            @Override
            public void close() throws IOException {
                // Closes the wrapped stream through S3FileUtils.close instead of
                // ProxyInputStream.close.
                S3FileUtils.close(in);
            }

        };
    }

    /**
     * The content of an aws file on exit (close of the output stream)
     * is set.
     * @param append
     * @throws Exception
     */
    protected OutputStream doGetOutputStream(boolean append) throws Exception {
        // S3 objects are immutable, we have to do it this way, creating
        // a temp file.
        final File file = File.createTempFile("s3-upload", "tmp");
        // A fallback for when close never runs; close deletes the file itself.
        file.deleteOnExit();
        return new MonitorOutputStream(
            new FileOutputStream(file)) {

            // Set in finally even when the upload fails, so finalize warns only about streams that
            // were never closed.
            private boolean closed = false;

            private void check() throws InterruptedIOException {
                // Poor man's interruption check.
                if (Thread.interrupted()) {
                    throw new InterruptedIOException();
                }
            }

            @Override
            public synchronized void flush() throws IOException {
                check();
                super.flush();
            }

            @Override
            public synchronized void write(int b) throws IOException {
                check();
                super.write(b);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) throws IOException {
                check();
                super.write(b, off, len);
            }

            @Override
            public void write(byte[] b) throws IOException {
                check();
                super.write(b);
            }

            @Override
            public void onClose() throws IOException {
                try {
                    super.onClose();
                    // Nothing reaches S3 until close, and the object is replaced with exactly the
                    // bytes written here. If putObject throws, the exception leaves close.
                    final String key = getKey();
                    final PutObjectRequest req =
                        new PutObjectRequest(fs.getBucketName(), key, file);
                    fs.getService().putObject(req);
                    // The summary is not refreshed, so size and modified time stay as they were
                    // until reattach.
                    type = fs.isHadoopMode() ? FileType.FILE : FileType.FILE_OR_FOLDER;
                } finally {
                    closed = true;
                    // Delete the temp file now, upload failed or not, rather than relying on
                    // deleteOnExit.
                    FileUtils.deleteQuietly(file);
                }
            }

            @Override
            protected void finalize() throws Throwable {
                if (!closed) {
                    LOG.error("OutputStream not closed; S3 object "
                              + getName() + " not uploaded from " + file);
                }
                super.finalize();
            }
        };
    }

    private void renameInternal(final String srcRoot,
                                final String dstRoot,
                                final S3ObjectSummary o)
        throws AmazonClientException {

        final AmazonS3 service = fs.getService();
        final String srcName = o.getKey();
        assert srcName.startsWith(srcRoot) :
            "Got an S3 object outside prefix " + srcRoot + ": " + o;

        // E.g. srcRoot "a/b", dstRoot "x/y" and key "a/b/c.txt" give "x/y/c.txt".
        final String dstName = dstRoot + srcName.substring(srcRoot.length());
        // Copy before delete, so a failed copy leaves the source in place.
        service.copyObject(fs.getBucketName(), srcName, fs.getBucketName(), dstName);
        service.deleteObject(fs.getBucketName(), srcName);
    }

    private void renameInternal(final String srcRoot,
                                final String dstRoot,
                                 final ObjectListing list)
        throws AmazonClientException {
        for(S3ObjectSummary s: list.getObjectSummaries()) {
            renameInternal(srcRoot, dstRoot, s);
        }
    }

    protected void doRename(FileObject newfile) throws Exception {
        final AmazonS3 service = fs.getService();
        String srcName = getKey();
        String dstName = S3FileUtils.toAbsolutePath(newfile.getName().getPathDecoded());
        if (LOG.isDebugEnabled()) {
            LOG.debug(srcName + " -> " + dstName);
        }
        // Children are listed with a prefix ending in a slash.
        // None of this is atomic. If something fails, objects may be
        // left behind.
        FileObject parent = newfile.getParent();
        // In Hadoop mode this creates the destination parent's _$folder$ marker.
        if (!parent.exists()) {
            parent.createFolder();
        }
        // Moves the object itself. If the summary is a folder marker, the suffix carries over:
        // srcRoot "a" with key "a_$folder$" gives "x_$folder$" for dstRoot "x".
        if (summary != null) {
            renameInternal(srcName, dstName, summary);
        }
        {
            // Fetch any children or subfolders
            final ListObjectsRequest req = new ListObjectsRequest(
                fs.getBucketName(), srcName + "/", null, null, null);
            ObjectListing list = service.listObjects(req);
            renameInternal(srcName, dstName, list);
            while(list.isTruncated()) {
                list = service.listNextBatchOfObjects(list);
                renameInternal(srcName, dstName, list);
            }
        }
    }

    protected void doDelete() throws Exception {
        final AmazonS3 service = fs.getService();
        service.deleteObject(fs.getBucketName(), getKey());
        if (fs.isHadoopMode()) {
            // Both the plain key and the marker key are deleted, whichever of them exists.
            service.deleteObject(fs.getBucketName(), getKey() + S3FileUtils.FOLDER_SUFFIX);
        }
    }

    protected RandomAccessContent doGetRandomAccessContent(RandomAccessMode mode) throws Exception {
        return new S3RandomAccessContent(this, mode);
    }



}
