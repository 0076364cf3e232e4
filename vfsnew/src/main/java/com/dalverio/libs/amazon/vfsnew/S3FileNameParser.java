/*
 * Parses S3 URIs as host-based names with no default port. It then reads the host name a second
 * time from the raw URI and keeps that spelling. Parsing fails if the two readings differ other
 * than in case.
 */
package com.dalverio.libs.amazon.vfsnew;

import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.provider.FileNameParser;
import org.apache.commons.vfs.provider.HostFileNameParser;
import org.apache.commons.vfs.provider.UriParser;

public class S3FileNameParser extends HostFileNameParser {

    private static final S3FileNameParser INSTANCE = new S3FileNameParser();

    public static FileNameParser getInstance() {
        return INSTANCE;
    }

    public S3FileNameParser() {
        super(-1);
    }

    @Override
    protected HostFileNameParser.Authority extractToPath(String uri, StringBuffer name) throws FileSystemException {
        // Copies the input before super consumes it, because the second reading needs the unparsed
        // text.
        StringBuffer copy = new StringBuffer(name);
        HostFileNameParser.Authority auth = super.extractToPath(uri, name);
        UriParser.extractScheme(uri, copy);
        // Removes the two characters after the scheme, which are the "//" that opens the
        // authority.
        copy.delete(0, 2);
        extractUserInfo(copy);
        String hostname = extractHostName(copy);
        if (hostname != null && !hostname.equalsIgnoreCase(auth.hostName)) {
            throw new FileSystemException("Re-extraction of hostname did not match: "
                                          + hostname + " != " + auth.hostName);
        }
        // The re-read host name replaces the parent's, even when it is null.
        auth.hostName = hostname;
        return auth;
    }

}
