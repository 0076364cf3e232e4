/*
 * Reads the S3 access control list of one file object and reports its owner and grants as text.
 * process must run first. Until it does, or after it fails, every getter sees a null ACL and
 * returns a placeholder. The group is never reported.
 */
package com.dalverio.libs.amazon.vfsnew;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AccessControlList;
import com.amazonaws.services.s3.model.Grant;
import com.amazonaws.services.s3.model.Owner;
import com.dalverio.libs.apache.vfs.operations.CoreGetPermissions;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.vfs.FileSystemException;

class S3CoreGetPermissionsOperation implements CoreGetPermissions {

    private static final Log LOG = LogFactory.getLog(S3CoreGetPermissionsOperation.class);

    private final S3FileObject fileObject;
    private AccessControlList acl;

    public S3CoreGetPermissionsOperation(S3FileObject fileObject) {
        this.fileObject = fileObject;
    }

    /**
     * If the owner is present, the result is its display name. Otherwise it is a fixed marker
     * string.
     */
    public String getOwner() {
        if (acl == null) {
            return "No ACL";
        }
        Owner owner = acl.getOwner();
        if (owner == null) {
            return "No Owner";
        }
        return owner.getDisplayName();
    }

    public String getGroup() {
        return null;
    }

    /**
     * Each grant becomes "[grantee : permission]" and the pieces are joined with no separator. For
     * example, two grants give "[idA : p1][idB : p2]". A null grant list gives "Empty ACL", but an
     * empty list gives "".
     */
    private String toString(AccessControlList acl) {
        if (acl == null) {
            return "No ACL";
        }
        if (acl.getGrants() == null) {
            return "Empty ACL";
        }
        StringBuilder buf = new StringBuilder();
        for (Grant g : acl.getGrants()) {
            buf.append("[").append(g.getGrantee().getIdentifier())
               .append(" : ").append(g.getPermission()).append("]");
        }
        return buf.toString();
    }

    public String getPermissions() {
        return toString(acl);
    }

    public void process() throws FileSystemException {
        S3FileSystem fs = fileObject.getFileSystem();
        AmazonS3 service = fs.getService();
        // Uses the listed key when a summary is known, otherwise the key derived from the path.
        String key = fileObject.getActualKey();
        try {
            acl = service.getObjectAcl(fs.getBucketName(), key);
        }
        catch(AmazonClientException ex) {
            // The failure is logged, not thrown, so callers cannot tell it apart from an object
            // that has no ACL.
            LOG.error("Failed to get ACL for " + key + ": " + ex);
            acl = null;
        }
    }

}
