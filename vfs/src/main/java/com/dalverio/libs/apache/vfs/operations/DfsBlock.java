/*
 * Immutable value for one byte range and its location strings. The offset ≥ 0 and length > 0
 * checks run only when assertions are enabled. The locations array reference is stored and
 * returned as given, so callers share it. toString prints only the offset and length.
 */
package com.dalverio.libs.apache.vfs.operations;

import javax.annotation.concurrent.Immutable;

/** HDFS Block Range details
 */
@Immutable
public class DfsBlock {

    private final long offset;
    private final long length;
    private final String[] locations;

    public DfsBlock(long offset, long length, String[] locations) {
        assert offset >= 0 : "Illegal DfsBlock offset " + offset;
        assert length > 0 : "Illegal DfsBlock length " + length;

        this.offset = offset;
        this.length = length;
        this.locations = locations;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    public String[] getLocations() {
        return locations;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("DfsBlock(");
        buf.append("off=").append(getOffset());
        buf.append(", len=").append(getLength());
        buf.append(")");
        return buf.toString();
    }

}
