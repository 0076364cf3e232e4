/*
 * Tests FileCopier on the local file system through Commons VFS. addTask queues a source and
 * destination pair with a selector, and the total size is known at that point. copy() then does
 * the work, and getProgressSize and getProgressFloat report how many bytes are done. The tests
 * cover a full tree copy, a missing source that is refused at addTask, and a source file that
 * replaces a destination folder of the same name.
 */
package com.dalverio.libs.apache.vfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.Selectors;
import org.apache.commons.vfs.VFS;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCopierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolves the absolute path through the default VFS manager, so each test reaches the same
     * local files that java.io and java.nio see.
     */
    private static FileObject resolve(File file) throws FileSystemException {
        return VFS.getManager().resolveFile(file.getAbsolutePath());
    }

    private static void write(File file, String text) throws Exception {
        // Makes the parent folders first so that nested paths such as sub/deeper/b.txt can be
        // written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void copiesTreeWithProgress() throws Exception {
        File from = tmp.newFolder("from");
        write(new File(from, "a.txt"), "12345");
        write(new File(from, "sub/deeper/b.txt"), "123");
        new File(from, "sub/empty").mkdirs();
        File to = new File(tmp.getRoot(), "to");

        FileCopier copier = new FileCopier();
        copier.addTask(resolve(from), resolve(to), Selectors.SELECT_ALL);
        // 8 is the 5 bytes of a.txt plus the 3 bytes of b.txt; the folders add nothing to the
        // total.
        assertEquals(8, copier.getTotalSize());
        assertEquals(0, copier.getProgressSize());
        copier.copy();

        assertEquals(8, copier.getProgressSize());
        // 8 of 8 bytes gives exactly 1.0, so the check allows no difference at all.
        assertEquals(1.0f, copier.getProgressFloat(), 0.0f);
        assertEquals("12345", read(new File(to, "a.txt")));
        assertEquals("123", read(new File(to, "sub/deeper/b.txt")));
        // The empty folder is also created at the destination, even though it holds no bytes.
        assertTrue(new File(to, "sub/empty").isDirectory());
    }

    @Test
    public void missingSourceFailsAtAddTaskAndIsNotQueued() throws Exception {
        FileCopier copier = new FileCopier();
        try {
            copier.addTask(resolve(new File(tmp.getRoot(), "missing")), resolve(tmp.newFolder("to")),
                Selectors.SELECT_ALL);
            fail("missing source");
        } catch (FileSystemException e) {
            // The error code tells a missing source apart from other VFS failures.
            assertEquals("vfs.provider/copy-missing-file.error", e.getCode());
        }
        // Running copy after the failed addTask does nothing and the total stays 0, which shows
        // the failed task was never queued.
        copier.copy();
        assertEquals(0, copier.getTotalSize());
    }

    @Test
    public void fileReplacesFolderOfSameName() throws Exception {
        File from = tmp.newFolder("from");
        write(new File(from, "x"), "file");
        File to = tmp.newFolder("to");
        // The destination already holds a folder x that has a file inside it.
        write(new File(to, "x/old.txt"), "old");

        FileCopier copier = new FileCopier();
        copier.addTask(resolve(from), resolve(to), Selectors.SELECT_ALL);
        copier.copy();

        // Reading x as a file works only if the folder has been replaced.
        assertEquals("file", read(new File(to, "x")));
    }
}
