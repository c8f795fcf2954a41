/*
 * Checks FileUtils zip handling inside a JUnit temporary folder. A two-file archive must come back
 * byte for byte, and unzipping from a stream must reject an entry that would land outside the
 * target folder.
 */
package pririzo.rawmessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtilsTest {

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so the out folders of the two
     * tests never clash.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void zippedFilesUnzipEqual() throws Exception {
        File a = folder.newFile("a.txt");
        File b = folder.newFile("b.bin");
        Files.write(a.toPath(), "hello".getBytes());
        // The binary file holds a zero and 255, so the round trip covers bytes beyond plain text.
        Files.write(b.toPath(), new byte[]{0, 1, 2, (byte) 255});
        File zip = new File(folder.getRoot(), "all.zip");
        FileUtils.zip(new File[]{a, b}, zip);

        File out = folder.newFolder("out");
        FileUtils.unzip(zip, out);
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(out, "a.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(out, "b.bin").toPath()));
    }

    @Test
    public void unzipRefusesEntryOutsideTarget() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // A name starting with ../ resolves from out to the temporary root, one level up.
            zip.putNextEntry(new ZipEntry("../evil.txt"));
            zip.write("x".getBytes());
        }
        File out = folder.newFolder("out");
        try {
            FileUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), out);
            fail("the entry outside the target was written");
        } catch (IOException expected) {
        }
        // Checks that nothing was written before the refusal, not just that an exception came.
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
    }
}
