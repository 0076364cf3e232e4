package com.dalverio.libs.amazon.vfsnew;

import com.amazonaws.auth.AWSCredentials;

import org.apache.commons.vfs.FileSystemConfigBuilder;
import org.apache.commons.vfs.FileSystemOptions;

/**
 * S3 File System config builder.
 */
public class S3FileSystemConfigBuilder extends FileSystemConfigBuilder {
    /**
     * The one shared builder; the private constructor stops other instances.
     */
    private static final S3FileSystemConfigBuilder INSTANCE = new S3FileSystemConfigBuilder();

    /**
     * Returns the configuration builder.
     */
    public static S3FileSystemConfigBuilder getInstance() {
        return INSTANCE;
    }

    private S3FileSystemConfigBuilder() {
        // Prevents outside instantiation.
    }

    /**
     * Gets configuration class.
     *
     * @return configuration class.
     */
    @Override
    protected Class getConfigClass() {
        // Options set through this builder are scoped to S3FileSystem.
        return S3FileSystem.class;
    }

    /**
     * Sets the credentials.
     */
    public void setAWSCredentials(FileSystemOptions options, AWSCredentials credentials) {
        // The key must match the one read back in getAWSCredentials.
        setParam(options, "awsCredentials", credentials);
    }

    /**
     * Gets the credentials.
     */
    public AWSCredentials getAWSCredentials(FileSystemOptions options) {
        // A value of another type stored under this key fails this cast.
        return (AWSCredentials)getParam(options, "awsCredentials");
    }
}
