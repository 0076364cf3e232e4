/*
 * Creates S3-backed filesystems from root URIs. Credentials are resolved in three steps: first the
 * user and password in the URI, then credentials from the config builder for whatever is still
 * missing, then the VFS user authenticator only if either value is still absent. The resolved pair
 * builds an S3 client with a fixed user agent. The host name of the URI becomes the bucket of the
 * new S3FileSystem.
 */
package com.dalverio.libs.amazon.vfsnew;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.vfs.Capability;
import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileSystem;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.UserAuthenticationData;
import org.apache.commons.vfs.provider.AbstractOriginatingFileProvider;
import org.apache.commons.vfs.provider.GenericFileName;
import org.apache.commons.vfs.util.UserAuthenticatorUtils;

public class S3FileProvider extends AbstractOriginatingFileProvider {

    /**
     * These are the capabilities reported by getCapabilities. Random-access writing is not among
     * them, while reading is.
     */
    final static Collection capabilities = Collections.unmodifiableCollection(
                    Arrays.asList(
                            Capability.CREATE,
                            Capability.DELETE,
                            Capability.RENAME,
                            Capability.GET_TYPE,
                            Capability.LIST_CHILDREN,
                            Capability.READ_CONTENT,
                            Capability.GET_LAST_MODIFIED,
                            Capability.URI,
                            Capability.WRITE_CONTENT,
                            Capability.RANDOM_ACCESS_READ
                    ));

    /**
     * These are the fields requested from a user authenticator: the access key id comes from the
     * username and the secret from the password.
     */
    private static final UserAuthenticationData.Type[] AUTHENTICATOR_TYPES = new UserAuthenticationData.Type[] {
        UserAuthenticationData.USERNAME,
        UserAuthenticationData.PASSWORD
    };

    public S3FileProvider() {
        setFileNameParser(S3FileNameParser.getInstance());
    }

    protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions options) throws FileSystemException {
        final GenericFileName rootName = (GenericFileName) name;
        final S3FileSystemConfigBuilder builder = getConfigBuilder();
        // Either value is null when the URI carries no user info.
        String auth_id = rootName.getUserName();
        String auth_secret = rootName.getPassword();
        try {
            AWSCredentials creds = builder.getAWSCredentials(options);
            if (creds != null) {
                // Configured credentials only fill gaps, so a user or password in the URI always
                // wins.
                if (auth_id == null) {
                    auth_id = creds.getAWSAccessKeyId();
                }
                if (auth_secret == null) {
                    auth_secret = creds.getAWSSecretKey();
                }
            }

            // Both values are re-read from the authenticator, even one already found. Each
            // defaults to the value found so far.
            if (auth_id == null || auth_secret == null) {
                // Stays null if authenticate throws. The cleanup in the finally block still runs.
                UserAuthenticationData authData = null;
                try {
                    authData = UserAuthenticatorUtils.authenticate(options, AUTHENTICATOR_TYPES);
                    auth_id = UserAuthenticatorUtils.toString(UserAuthenticatorUtils.getData(authData,
                            UserAuthenticationData.USERNAME, UserAuthenticatorUtils.toChar(auth_id)));
                    auth_secret = UserAuthenticatorUtils.toString(UserAuthenticatorUtils.getData(authData,
                            UserAuthenticationData.PASSWORD, UserAuthenticatorUtils.toChar(auth_secret)));
                }
                finally {
                    // Clears the authentication data once the values have been copied into
                    // Strings.
                    UserAuthenticatorUtils.cleanup(authData);
                }
            }

            // Still-missing credentials are reported as a NullPointerException, not a
            // FileSystemException.
            if (auth_id == null) throw new NullPointerException("Cannot create Amazon filesystem: No secret id given.");
            if (auth_secret == null) throw new NullPointerException("Cannot create Amazon filesystem: No secret given.");

            ClientConfiguration config = new ClientConfiguration();
            config.setUserAgent("Example Studio Commons VFS S3 Plugin");

            AWSCredentials credentials = new BasicAWSCredentials(auth_id, auth_secret);
            AmazonS3 service = new AmazonS3Client(credentials, config);
            // The system property s3.endpoint points the client at another S3 server.
            String endpoint = System.getProperty("s3.endpoint");
            if (endpoint != null) {
                service.setEndpoint(endpoint);
            }
            // The host part of the URI names the bucket.
            Bucket bucket = new Bucket(rootName.getHostName());
            return new S3FileSystem(name, options, service, bucket);
        }
        catch (AmazonClientException ex) {
            // Client errors raised while resolving credentials or building the client are wrapped
            // for VFS callers.
            throw new FileSystemException(ex);
        }
    }

    @Override
    public S3FileSystemConfigBuilder getConfigBuilder() {
        return S3FileSystemConfigBuilder.getInstance();
    }

    public Collection getCapabilities() {
        return capabilities;
    }

}
