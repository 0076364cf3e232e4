/*
 * Binds a commons-vfs file system to one S3 client and one bucket, creating an S3FileObject for
 * each resolved name and one S3FileCache per file system. Capabilities come from the set shared by
 * S3FileProvider. Hadoop mode is fixed on, so S3FileUtils reads keys ending in the folder suffix
 * as folders and other keys as files.
 */
package com.dalverio.libs.amazon.vfsnew;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;

import java.util.Collection;

import javax.annotation.CheckForNull;

import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.provider.AbstractFileSystem;

public class S3FileSystem extends AbstractFileSystem {
    private final AmazonS3 service;
    private final Bucket bucket;
    private final S3FileCache cache;

    public S3FileSystem(FileName rootName, FileSystemOptions options, AmazonS3 service, Bucket bucket) {
        // The null argument means this file system has no parent layer file.
        super(rootName, null, options);
        this.service = service;
        this.bucket = bucket;
        // Created after service and bucket are assigned, since the cache receives this instance.
        cache = new S3FileCache(this);
    }

    /**
     * Adds the capabilities of this file system.
     */
    @SuppressWarnings({"unchecked"})
    protected void addCapabilities(Collection caps) {
        caps.addAll(S3FileProvider.capabilities);
    }

    /**
     * Creates a file object.
     */
    @Override
    protected FileObject createFile(FileName name) throws Exception {
        return new S3FileObject(name, this);
    }

    public AmazonS3 getService() {
        return service;
    }

    public Bucket getBucket() {
        return bucket;
    }

    public String getBucketName() {
        // Supplies the bucket name for the list and get requests built in S3FileUtils and
        // S3RandomAccessContent.
        return getBucket().getName();
    }

    public boolean isHadoopMode() {
        return true;
    }

    @CheckForNull
    public S3FileCache getCache() {
        return cache;
    }
}
