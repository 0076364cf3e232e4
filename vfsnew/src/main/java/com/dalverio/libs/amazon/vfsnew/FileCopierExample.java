package com.dalverio.libs.amazon.vfsnew;

import com.dalverio.libs.apache.vfs.FileCopier;

import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.Selectors;
import org.apache.commons.vfs.VFS;

/**
 * Example caller: deep-copies one VFS URI to another with FileCopier, for example a local folder
 * to s3://ID:SECRET@BUCKET/path and back.
 * Usage: FileCopierExample FROM_URI TO_URI
 */
public class FileCopierExample {

    public static void main(String[] args) throws Exception {
        FileSystemManager manager = VFS.getManager();
        FileCopier copier = new FileCopier();
        copier.addTask(manager.resolveFile(args[0]), manager.resolveFile(args[1]), Selectors.SELECT_ALL);
        System.out.println(copier);
        copier.copy();
        System.out.println(copier);
    }
}
