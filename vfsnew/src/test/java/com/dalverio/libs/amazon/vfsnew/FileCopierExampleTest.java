/*
 * Runs FileCopierExample twice: first from a local tree into the test S3 bucket, then from the
 * bucket into a new local folder, and checks that the files and an empty folder come back. The
 * first call to LocalS3.uri loads LocalS3, which starts the proxy and sets s3.endpoint before main
 * resolves any s3 URI.
 */
package com.dalverio.libs.amazon.vfsnew;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCopierExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void copiesLocalTreeToS3AndBack() throws Exception {
        File from = tmp.newFolder("from");
        new File(from, "sub/empty").mkdirs();
        Files.write(new File(from, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(from, "sub/b.txt").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        File back = new File(tmp.getRoot(), "back");

        FileCopierExample.main(new String[] {from.getAbsolutePath(), LocalS3.uri("copy/tree")});
        FileCopierExample.main(new String[] {LocalS3.uri("copy/tree"), back.getAbsolutePath()});

        assertEquals("alpha", read(new File(back, "a.txt")));
        assertEquals("beta", read(new File(back, "sub/b.txt")));
        // File.list returns null for a path that is not a directory, so this line passes only if
        // sub/empty came back as a real folder with no entries.
        assertEquals(0, new File(back, "sub/empty").list().length);
    }
}
