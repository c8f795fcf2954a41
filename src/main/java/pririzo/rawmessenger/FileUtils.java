/*
 * Static file helpers for recursive delete, bitmap decoding, zip extraction, zip creation from a
 * file list or a whole folder, and plain byte copies. Extraction reads entries one at a time from
 * a ZipInputStream. It rejects any entry whose canonical path leaves the target folder, creates
 * the folders it needs, then streams the entry's bytes out. Archiving a folder walks it
 * recursively through zipSubFolder and names each entry by its path with the parent folder's
 * prefix cut off.
 */
package pririzo.rawmessenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Deletes depth-first, emptying a directory before deleting it, because a non-empty directory
     * cannot be deleted; failed deletes are ignored.
     */
    public static void deleteFolder(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteFolder(child);
            }
        }

        fileOrDirectory.delete();
    }


    /**
     * Returns null for a null file, an image that cannot be decoded, a zero-sized result or any
     * exception.
     */
    public static Bitmap bitmapFromFile(File file) {
        if (file == null) {
            return null;
        }
        try {
            InputStream inputStream = new FileInputStream(file);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes to ARGB_8888, and the result is then marked as having alpha.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream,null, options);
            inputStream.close();
            if (bitmap == null) {
                return null;
            }

            bitmap.setHasAlpha(true);
            if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                throw new Exception("bitmap size = 0");
            }
            return bitmap;
        }catch (Exception e) {
            return null;
        }
    }


    public static final int BUFFER = 8192;

    /**
     * Extracts every entry of the stream into unzipTo and closes the stream on success or failure;
     * entries written before a failure stay on disk.
     */
    public static void unzip(InputStream inputStream, File unzipTo) throws IOException {

        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(inputStream));

        try {
            byte[] buffer = new byte[BUFFER];
            // Canonical paths resolve .. and symbolic links, so the containment check below
            // compares real locations.
            String targetPath = unzipTo.getCanonicalPath();

            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                // For each entry in the zip file
                File outputFile = new File(unzipTo, ze.getName());

                // Refuse entries that would be written outside the target folder
                String outputPath = outputFile.getCanonicalPath();
                // Appending the separator stops a sibling such as /data/outX from passing as
                // inside /data/out; an entry ../x under /data/out resolves to /data/x and throws.
                if (!outputPath.equals(targetPath) && !outputPath.startsWith(targetPath + File.separator)) {
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                }

                // For a file entry only its parent folder is created here; a directory entry is
                // itself the folder.
                File directory = ze.isDirectory() ? outputFile : outputFile.getParentFile();

                // Create folder if it does not exist
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + directory.getAbsolutePath());
                }

                if (ze.isDirectory()) continue;

                FileOutputStream fout = new FileOutputStream(outputFile);
                try {
                    int count;
                    // read returns -1 at the end of the current entry, not of the whole archive,
                    // so each loop copies exactly one entry.
                    while ((count = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }

            }
        } finally {
            zin.close();
        }
    }

    /**
     * Same extraction as the stream overload, reading the archive from zipFile.
     */
    public static void unzip(File zipFile, File unzipTo) throws IOException {
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));

        try {
            byte[] buffer = new byte[BUFFER];
            String targetPath = unzipTo.getCanonicalPath();

            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                // For each entry in the zip file
                File outputFile = new File(unzipTo, ze.getName());

                // Refuse entries that would be written outside the target folder
                String outputPath = outputFile.getCanonicalPath();
                if (!outputPath.equals(targetPath) && !outputPath.startsWith(targetPath + File.separator)) {
                    throw new IOException("Entry is outside of the target directory: " + ze.getName());
                }

                File directory = ze.isDirectory() ? outputFile : outputFile.getParentFile();

                // Create folder if it does not exist
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + directory.getAbsolutePath());
                }

                if (ze.isDirectory()) continue;

                FileOutputStream fout = new FileOutputStream(outputFile);
                try {
                    int count;
                    while ((count = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    fout.close();
                }

            }
        } finally {
            zin.close();
        }
    }



    /**
     * Replaces zipFile with an archive holding each given file under its bare name, so folder
     * structure is not kept. Two files with the same name give duplicate entry names, which
     * ZipOutputStream rejects with a ZipException.
     */
    public static void zip(final File[] files, final File zipFile) throws Exception {
        zipFile.delete();
        zipFile.createNewFile();

        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            byte data[] = new byte[BUFFER];
            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                BufferedInputStream is = new BufferedInputStream(fi, BUFFER);
                try {
                    ZipEntry entry = new ZipEntry(files[i].getName());
                    zos.putNextEntry(entry);
                    int count;
                    while ((count = is.read(data, 0, BUFFER)) != -1) {
                        zos.write(data, 0, count);
                    }
                } finally {
                    is.close();
                }
            }
        } finally {
            zos.close();
        }

    }



    /**
     * Zips a single file through zip, or a directory through zipSubFolder. Returns true on
     * success. On failure it prints the exception and returns false, and if the folder archive had
     * been opened it is closed and deleted.
     */
    public static boolean zipFileAtPath(String sourcePath, String toLocation) {
        File sourceFile = new File(sourcePath);
        ZipOutputStream out = null;
        try {
            if (!sourceFile.isDirectory()) {
                zip(new File[]{sourceFile}, new File(toLocation));
                return true;
            }
            FileOutputStream dest = new FileOutputStream(toLocation);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            // Cutting the parent path's length keeps the folder's own name in each entry: for
            // /a/b/logs the prefix /a/b is four characters, so /a/b/logs/x.txt becomes
            // /logs/x.txt.
            zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                new File(toLocation).delete();
            }
        }
        return false;
    }

    /**
     * Recursively adds every file below folder; only files become entries, so empty folders are
     * not stored.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder,
                                     int basePathLength) throws IOException {

        // This 2048-byte buffer size shadows the class-wide BUFFER within this method.
        final int BUFFER = 2048;

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {
                // Files whose name contains metric are left out of the archive.
                if (file.getName().contains("metric")) {
                    continue;
                }
                byte data[] = new byte[BUFFER];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath.substring(basePathLength);
                FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                origin = new BufferedInputStream(fi, BUFFER);
                try {
                    ZipEntry entry = new ZipEntry(relativePath);
                    entry.setTime(file.lastModified()); // to keep modification time after unzipping
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
            }
        }
    }


    /**
     * Returns the text after the last slash, so a/b/c.txt gives c.txt. split drops trailing empty
     * pieces, so a/b/ gives b, and / yields no pieces and returns an empty string.
     */
    public static String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        if (segments.length == 0) {
            return "";
        }
        String lastPathComponent = segments[segments.length-1];
        return lastPathComponent;
    }



    /**
     * Writes bytes to file, replacing its contents. Any failure while opening or writing is
     * rethrown as a plain Exception with no message or cause, and the stream is closed either way.
     */
    public static void writeFile(File file, byte[] bytes) throws Exception{
        FileOutputStream out = null;
        try {
            try {
                out = new FileOutputStream(file);
                out.write(bytes);
            } catch (Exception ef) {
                throw new Exception();
            }
        } finally {
            if (out !=null) {
                out.close();
            }
        }
    }


    /**
     * Replaces file with the rest of inputStream, copying 1 KB at a time. Only the output stream
     * is closed here; the caller keeps ownership of inputStream.
     */
    public static void copyInputStreamToFile(InputStream inputStream, File file) throws Exception {
        FileOutputStream outputStream = null;
        try {
            file.delete();
            file.createNewFile();
            outputStream = new FileOutputStream(file);
            int read = 0;
            byte[] buffer = new byte[1024];
            while ((read = inputStream.read(buffer)) > -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            if (outputStream !=null) {
                outputStream.close();
            }
        }
    }


    /**
     * Replaces destFile with a byte copy of srcFile; both streams are closed in finally, output
     * first.
     */
    public static void copyFile(File srcFile, File destFile) throws Exception {
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            destFile.delete();
            destFile.createNewFile();
            inputStream = new FileInputStream(srcFile);
            outputStream = new FileOutputStream(destFile);
            int read = 0;
            byte[] buffer = new byte[1024];
            while ((read = inputStream.read(buffer)) > -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            if (outputStream !=null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
