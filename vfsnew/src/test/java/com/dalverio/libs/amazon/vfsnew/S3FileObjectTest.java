/*
 * Tests S3 file objects against the in-memory store behind LocalS3. A path's type comes from three
 * sources: an object at its key, a "_$folder$" marker key, or other keys under it as a prefix. The
 * tests also cover writing and reading content, creating and deleting, listing children, moving
 * folders and random access. LocalS3.put sets up store states directly, and keys() reads the raw
 * store to check what the provider wrote. Each test uses its own key prefix because the same store
 * lasts for the whole run.
 */
package com.dalverio.libs.amazon.vfsnew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.RandomAccessContent;
import org.apache.commons.vfs.util.RandomAccessMode;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.junit.Test;

public class S3FileObjectTest {

    /**
     * Turns each file into "baseName:type", for example "a.txt:file", so that a listing can be
     * compared as plain strings.
     */
    private static List<String> names(FileObject[] files) throws FileSystemException {
        List<String> names = new ArrayList<String>();
        for (FileObject file : files) {
            names.add(file.getName().getBaseName() + ":" + file.getType());
        }
        return names;
    }

    /**
     * Lists every key under the prefix recursively and sorts the keys, so comparisons do not
     * depend on the order the store returns them in.
     */
    private static List<String> keys(String prefix) {
        List<String> keys = new ArrayList<String>();
        for (StorageMetadata m : LocalS3.BLOBS.list(LocalS3.BUCKET,
                ListContainerOptions.Builder.prefix(prefix).recursive())) {
            keys.add(m.getName());
        }
        Collections.sort(keys);
        return keys;
    }

    @Test
    public void typeFollowsObjectsAndMarkers() throws Exception {
        LocalS3.put("types/file", "x");
        LocalS3.put("types/marked_$folder$", "");
        LocalS3.put("types/implied/child", "x");
        // An object at the key makes a FILE; a marker alone makes "marked" a FOLDER; a child key
        // alone makes "implied" a FOLDER; and with none of these the path is IMAGINARY.
        assertEquals(FileType.FILE, LocalS3.resolve("types/file").getType());
        assertEquals(FileType.FOLDER, LocalS3.resolve("types/marked").getType());
        assertEquals(FileType.FOLDER, LocalS3.resolve("types/implied").getType());
        assertEquals(FileType.IMAGINARY, LocalS3.resolve("types/none").getType());
    }

    @Test
    public void writtenContentReadsBack() throws Exception {
        FileObject file = LocalS3.resolve("rw/data.bin");
        byte[] data = "some bytes to store".getBytes(StandardCharsets.UTF_8);
        // The check only needs a recent modification time; the minute of slack keeps a store
        // timestamp that is a little coarse or early from failing it.
        long before = System.currentTimeMillis() - 60000;
        OutputStream out = file.getContent().getOutputStream();
        out.write(data);
        // Closing the stream finishes the write; the type, size and content checks that follow
        // depend on it.
        out.close();

        assertEquals(FileType.FILE, file.getType());
        assertEquals(data.length, file.getContent().getSize());
        assertTrue(file.getContent().getLastModifiedTime() > before);
        InputStream in = file.getContent().getInputStream();
        assertArrayEquals(data, IOUtils.toByteArray(in));
        in.close();
    }

    @Test
    public void createFolderAndDelete() throws Exception {
        FileObject folder = LocalS3.resolve("mk/folder");
        folder.createFolder();
        assertEquals(FileType.FOLDER, folder.getType());
        // createFolder writes only the marker key, with no object at mk/folder itself.
        assertEquals(Arrays.asList("mk/folder_$folder$"), keys("mk/"));

        LocalS3.put("mk/file", "x");
        LocalS3.put("mk/file_$folder$", "");
        FileObject file = LocalS3.resolve("mk/file");
        // Deleting a file removes both its object and its marker, so only the folder marker is
        // left under mk/.
        assertTrue(file.delete());
        assertFalse(file.exists());
        assertEquals(Arrays.asList("mk/folder_$folder$"), keys("mk/"));
    }

    @Test
    public void childrenFromMarkersAndPrefixesOnce() throws Exception {
        LocalS3.put("list/a.txt", "a");
        LocalS3.put("list/marked_$folder$", "");
        LocalS3.put("list/both_$folder$", "");
        LocalS3.put("list/both/x", "x");
        LocalS3.put("list/implied/deep/y", "y");
        // "both" has a marker and a child key but is listed only once; "implied" is found from a
        // key two levels down; the names come back sorted.
        assertEquals(Arrays.asList("a.txt:file", "both:folder", "implied:folder", "marked:folder"),
            names(LocalS3.resolve("list").getChildren()));
    }

    @Test
    public void moveFolderMovesEveryObject() throws Exception {
        FileObject src = LocalS3.resolve("mv/src");
        src.createFolder();
        LocalS3.put("mv/src/a.txt", "a");
        LocalS3.put("mv/src/sub_$folder$", "");
        LocalS3.put("mv/src/sub/b.txt", "b");

        // Moving a folder has to carry every key under it, including the folder's own marker and
        // the markers of its subfolders.
        src.moveTo(LocalS3.resolve("mv/dst"));

        // Sorted order puts '/' (0x2F) before '_' (0x5F), so mv/dst/sub/b.txt comes before
        // mv/dst/sub_$folder$, and mv/dst/... comes before mv/dst_$folder$. No mv/src key is left.
        assertEquals(Arrays.asList("mv/dst/a.txt", "mv/dst/sub/b.txt", "mv/dst/sub_$folder$", "mv/dst_$folder$"),
            keys("mv/"));
    }

    @Test
    public void randomAccessSeeks() throws Exception {
        // The 10 bytes hold the digits 0 to 9, so the byte at offset i is the digit i.
        LocalS3.put("ra/file", "0123456789");
        RandomAccessContent content = LocalS3.resolve("ra/file").getContent()
            .getRandomAccessContent(RandomAccessMode.READ);
        assertEquals(10, content.length());
        content.seek(6);
        // Both the char and the byte widen to long, so the digit '6' matches the byte read at
        // offset 6.
        assertEquals('6', content.readByte());
        assertEquals('7', content.readByte());
        // Two reads from offset 6 move the file pointer to 8.
        assertEquals(8, content.getFilePointer());
        // Seeking backwards also works; the next 3 bytes from offset 2 are "234".
        content.seek(2);
        byte[] buf = new byte[3];
        content.readFully(buf);
        assertEquals("234", new String(buf, StandardCharsets.UTF_8));
        content.close();
    }
}
