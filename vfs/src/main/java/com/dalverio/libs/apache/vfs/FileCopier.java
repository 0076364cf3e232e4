/*
 * Copies selected files from one FileObject tree to another and tracks byte progress as the copy
 * runs. addTask checks the source and destination, collects the selected source files right away,
 * and adds their content sizes to totalSize. copy() later works through the tasks in the order
 * they were added, using those stored lists. Each file's bytes go through ProgressOutputStream,
 * which adds to progressSize. Because init fills each task's file list, copy() does nothing for a
 * task that was never added.
 */
package com.dalverio.libs.apache.vfs;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.output.ProxyOutputStream;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSelector;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileUtil;
import org.apache.commons.vfs.NameScope;
import org.apache.commons.vfs.Selectors;

/** Deep File to File copy with listed file capture
 * for progress tracking.
 */
public class FileCopier {

    /**
     * Holds one source/destination/selector request; fromFiles stays null until init fills it.
     */
    private static class Task {
        private final FileObject fromFile;
        private final FileObject toFile;
        private final FileSelector selector;
        private List<FileObject> fromFiles;

        public Task(final FileObject fromFile, final FileObject toFile, final FileSelector selector) {
            this.fromFile = fromFile;
            this.toFile = toFile;
            this.selector = selector;
        }

        public FileObject getFromFile() {
            return fromFile;
        }

        public FileObject getToFile() {
            return toFile;
        }

        public FileSelector getSelector() {
            return selector;
        }

    }

    /**
     * Inner (non-static) class, so each write adds the number of bytes passed through to its
     * enclosing copier's progressSize, after the underlying write succeeds.
     */
    private class ProgressOutputStream extends ProxyOutputStream {
        public ProgressOutputStream(OutputStream proxy) {
            super(proxy);
        }
        @Override
        public void write(byte[] bts) throws IOException {
            super.write(bts);
            addProgressSize(bts.length);
        }
        @Override
        public void write(byte[] bts, int off, int len) throws IOException {
            super.write(bts, off, len);
            addProgressSize(len);
        }
        @Override
        public void write(int b) throws IOException {
            super.write(b);
            addProgressSize(1);
        }
    }

    private final List<Task> tasks = new ArrayList<Task>();
    /**
     * Sum of content sizes across every added task.
     */
    private long totalSize = 0;
    /**
     * Atomic, so getProgressSize reads a consistent value while bytes are being counted.
     */
    private AtomicLong progressSize = new AtomicLong();

    /**
     * Right-shift that scales byte counts down to int-sized ticks.
     */
    private int totalShift = 0;

    public long getTotalSize() {
        return totalSize;
    }

    public long getProgressSize() {
        return progressSize.get();
    }

    protected void addProgressSize(int delta) {
        progressSize.addAndGet(delta);
    }

    public int getShift() {
        return totalShift;
    }

    /**
     * Ticks divide bytes by 2^shift, so totalTicks and progressTicks stay comparable.
     */
    public int getTotalTicks() {
        return (int)(getTotalSize() >> getShift());
    }

    public int getProgressTicks() {
        return (int)(getProgressSize() >> getShift());
    }

    public float getProgressFloat() {
        // A totalSize of zero makes this NaN (0/0) or Infinity.
        return (float)getProgressSize() / (float)getTotalSize();
    }

    public void addTask(FileObject fromFile, FileObject toFile, FileSelector selector) throws FileSystemException {
        Task task = new Task(fromFile, toFile, selector);
        totalSize += init(task);
        tasks.add(task);
        // The total's bit length minus 31, floored at 0. For a total of 2^40, numberOfLeadingZeros
        // is 23, so the shift is 10 and the ticks are 2^30, which fits in a positive int. Totals
        // below 2^31 get shift 0.
        totalShift = Math.max(33 - Long.numberOfLeadingZeros(getTotalSize()), 0);
    }

    /**
     * Fails fast if the source is missing or the destination is read-only. It then stores the
     * selected file list on the task and returns the total content size of that list.
     */
    private static long init(Task task) throws FileSystemException {
        FileObject fromFile = task.getFromFile();
        FileObject toFile = task.getToFile();

        if (!fromFile.exists()) {
            throw new FileSystemException("vfs.provider/copy-missing-file.error", fromFile);
        }

        if (!toFile.isWriteable()) {
            throw new FileSystemException("vfs.provider/copy-read-only.error", new Object[] { fromFile.getType(),
                    fromFile.getName(), toFile }, null);
        }

        List<FileObject> files = new ArrayList<FileObject>();
        // With depthwise false, parents come before their children, so folders are created before
        // the files inside them are copied.
        fromFile.findFiles(task.getSelector(), false, files);

        long size = 0L;
        for (FileObject file:files) {
            // Folders have no content and add nothing to the size.
            if (file.getType().hasContent()) {
                size += file.getContent().getSize();
            }
        }
        task.fromFiles = files;
        return size;
    }

    private void copyContent(final FileObject srcFile, final FileObject destFile) throws IOException {
        final OutputStream outstr = destFile.getContent().getOutputStream();
        try {
            FileUtil.writeContent(srcFile, new ProgressOutputStream(outstr));
        } finally {
            // Closes the underlying stream even when writeContent throws.
            outstr.close();
        }
    }

    private void copy(Task task) throws FileSystemException {
        FileObject fromFile = task.getFromFile();
        FileObject toFile = task.getToFile();

        // Uses the list captured at addTask time, so files created afterwards are not copied.
        List<FileObject> files = task.fromFiles;
        int count = files.size();
        for (int i = 0; i < count; i++) {
            FileObject srcFile = files.get(i);
            // Maps each source file to the same relative path under toFile.
            String relPath = fromFile.getName().getRelativeName(srcFile.getName());
            FileObject destFile = toFile.resolveFile(relPath, NameScope.DESCENDENT_OR_SELF);

            // If types are different, delete the destination
            if (destFile.exists() && destFile.getType() != srcFile.getType()) {
                // SELECT_ALL removes the destination and any descendants, so, for example, a
                // folder can be replaced by a file.
                destFile.delete(Selectors.SELECT_ALL);
            }

            // Copy across
            try {
                // Types with neither content nor children are skipped.
                if (srcFile.getType().hasContent()) {
                    copyContent(srcFile, destFile);
                } else if (srcFile.getType().hasChildren()) {
                    destFile.createFolder();
                }
            } catch (IOException e) {
                throw new FileSystemException("vfs.provider/copy-file.error", new Object[] { srcFile, destFile }, e);
            }
        }
    }

    public void copy() throws FileSystemException {
        for(Task task:tasks) {
            copy(task);
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("FileCopier: tasks=").append(tasks.size());
        buf.append(", totalSize=").append(getTotalSize());
        buf.append(", progressSize=").append(getProgressSize());
        buf.append(", totalTicks=").append(getTotalTicks());
        buf.append(", progressTicks=").append(getProgressTicks());
        return buf.toString();
    }
}
