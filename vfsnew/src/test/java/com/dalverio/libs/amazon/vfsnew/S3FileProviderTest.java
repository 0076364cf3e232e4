/*
 * Tests how the S3 provider gets its credentials, either from the user info in the URI or from
 * FileSystemOptions set through S3FileSystemConfigBuilder, and checks that the bucket name keeps
 * its case.
 */
package com.dalverio.libs.amazon.vfsnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.auth.BasicAWSCredentials;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.VFS;
import org.junit.Test;

public class S3FileProviderTest {

    @Test
    public void credentialsComeFromUriOrOptions() throws Exception {
        LocalS3.put("creds/a.txt", "a");
        // The user info in the URI is enough both to build an S3FileSystem and to read the
        // object's type.
        FileObject fromUri = LocalS3.resolve("creds/a.txt");
        assertTrue(fromUri.getFileSystem() instanceof S3FileSystem);
        assertEquals(FileType.FILE, fromUri.getType());

        FileSystemOptions options = new FileSystemOptions();
        S3FileSystemConfigBuilder.getInstance().setAWSCredentials(options, new BasicAWSCredentials("ID", "SECRET"));
        // The same object resolves with no user info in the URI when the options carry the
        // credentials.
        assertEquals(FileType.FILE, VFS.getManager().resolveFile("s3://" + LocalS3.BUCKET + "/creds/a.txt", options).getType());

        // With neither kind of credentials, resolving the file fails with a NullPointerException
        // whose message says that no secret id was given.
        try {
            VFS.getManager().resolveFile("s3://" + LocalS3.BUCKET + "/creds/a.txt");
            fail("no credentials");
        } catch (NullPointerException e) {
            assertEquals("Cannot create Amazon filesystem: No secret id given.", e.getMessage());
        }
    }

    @Test
    public void bucketNameKeepsItsCase() throws Exception {
        // The bucket name is the host part of the URI, and "MixedCase" must come back exactly as
        // written, not lowercased.
        FileObject file = VFS.getManager().resolveFile("s3://ID:SECRET@MixedCase/a.txt");
        assertEquals("MixedCase", ((S3FileSystem) file.getFileSystem()).getBucketName());
    }
}
