package com.dalverio.libs.amazon.vfsnew;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.VFS;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * S3Proxy on 127.0.0.1 over an in-memory blob store, started once for all tests; s3.endpoint
 * points the provider at it.
 */
final class LocalS3 {
    static final String BUCKET = "bucket";
    static final BlobStore BLOBS = ContextBuilder.newBuilder("transient")
        .build(BlobStoreContext.class).getBlobStore();

    static {
        BLOBS.createContainerInLocation(null, BUCKET);
        S3Proxy proxy = S3Proxy.builder().blobStore(BLOBS)
            .endpoint(URI.create("http://127.0.0.1:0"))
            .awsAuthentication(AuthenticationType.NONE, null, null).build();
        try {
            proxy.start();
            while (!"STARTED".equals(proxy.getState())) {
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("s3.endpoint", "http://127.0.0.1:" + proxy.getPort());
    }

    private LocalS3() {
    }

    /** The s3 URI of a path in the test bucket, with credentials. */
    static String uri(String path) {
        return "s3://ID:SECRET@" + BUCKET + "/" + path;
    }

    static FileObject resolve(String path) throws FileSystemException {
        return VFS.getManager().resolveFile(uri(path));
    }

    /** Puts an object straight into the blob store, past the provider. */
    static void put(String key, String content) {
        BLOBS.putBlob(BUCKET, BLOBS.blobBuilder(key).payload(content.getBytes(StandardCharsets.UTF_8)).build());
    }
}
