package com.dalverio.libs.amazon.vfsnew;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.util.CountingInputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.provider.AbstractRandomAccessStreamContent;
import org.apache.commons.vfs.util.RandomAccessMode;

/**
 * S3 version of RandomAccessContent based on {@link AbstractRandomAccessStreamContent}
 */
public class S3RandomAccessContent extends AbstractRandomAccessStreamContent {
    /** The file object. */
    private final S3FileObject fileObject;
    /** The start position. */
    private long is_start = 0;
    /** The input stream. */
    private InputStream is_raw = null;
    /** The counting input stream. */
    private CountingInputStream is_count = null;
    /** Data input stream. */
    private DataInputStream is_data = null;

    /**
     * Creates a new <code>S3RandomAccessContent</code> instance.
     *
     * @param fileObject The file object to stream from.
     * @param mode       The file access mode.
     */
    public S3RandomAccessContent(S3FileObject fileObject, RandomAccessMode mode) {
        super(mode);
        this.fileObject = fileObject;
    }

    /**
     * Returns the size of the file in bytes.
     *
     * @throws IOException if an error occurs.
     */
    public long length() throws IOException {
        return fileObject.getContent().getSize();
    }

    /**
     * Returns the current offset in this file.
     *
     * @return The current offset in this file, in bytes, from the beginning of the file.
     *
     * @throws IOException if an error has occurred.
     */
    public long getFilePointer() throws IOException {
        // The position is where the current stream started plus the bytes read from it so far.
        if (is_count == null)
            return is_start;
        else
            return is_start + is_count.getByteCount();
    }

    /**
     * Sets the file-pointer offset, measured from the beginning of this file, at which the next read or write occurs.
     *
     * @param pos The offset position, measured in bytes from the beginning of the file, at which to set the file pointer.
     *
     * @throws IOException if an error has occurred.
     */
    public void seek(long pos) throws IOException {
        // Seeking to the current position keeps the open stream.
        if (getFilePointer() == pos)
            return;

        if (pos < 0)
            throw new FileSystemException(
              "vfs.provider/random-access-invalid-position.error", new Object[] {Long.valueOf(pos)});

        // Closing the stream makes the next read open a new ranged request starting at the saved
        // position.
        if (is_data != null) {
            /* close the input stream, so that the correct position is set when we do the next read */
            close();
        }

        /* save the position for the next stream that is created */
        is_start = pos;
    }

    protected DataInputStream getDataInputStream() throws IOException {
        if (is_data != null)
            return is_data;

        S3FileSystem fs = fileObject.getFileSystem();
        AmazonS3 service = fs.getService();
        Bucket bucket = fs.getBucket();
        GetObjectRequest req = new GetObjectRequest(bucket.getName(), fileObject.getKey());
        // Each new stream asks only for bytes from is_start onward, so a seek costs one new
        // request rather than reading through skipped data.
        req.setRange(is_start, length());
        S3Object object = service.getObject(req);
        is_raw = object.getObjectContent();
        is_count = new CountingInputStream(is_raw);

        // Closing the returned stream also resets this object, so a later read reopens from
        // is_start.
        is_data = new DataInputStream(is_count) {
            /**
             * {@inheritDoc}
             */
            @Override
            public void close() throws IOException {
                super.close();
                S3RandomAccessContent.this.close();
            }
        };

        return is_data;
    }

    public void close() throws IOException {
        // This does nothing when no stream is open, so repeated calls are harmless.
        if (is_data != null) {
            S3FileUtils.close(is_raw);
            is_raw = null;
            is_count = null;
            is_data = null;
        }
    }
}
