/*
 * Collects JPEG files from the public DCIM and Pictures folders and returns them as file URIs,
 * newest modification first. The private scan reads each root's files plus one level of
 * subfolders. addAll merges the two results without duplicates, and the public load sorts them and
 * converts them to URIs.
 */
package pririzo.rawmessenger.gallery;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraLoader {

    private static List<File> load(File f) {
        List<File> list = new ArrayList<>();
        // listFiles gives null for a missing or unreadable folder, which yields an empty result
        // instead of a failure.
        if (f.listFiles() == null)
            return list;
        for (File image : f.listFiles()) {
            if (isImage(image)) {
                list.add(image);
            } else {
                if (image.listFiles() == null)
                    continue;
                for (File image2 : image.listFiles()) {
                    if (isImage(image2)) {
                        list.add(image2);
                    }
                }
            }
        }
        return list;
    }

    public static void addAll(List<File> list, List<File> list2) {
        for (File f : list2) {
            // File equality compares paths, so an image reached from both roots is kept once.
            if (!list.contains(f))
                list.add(f);
        }
    }

    public static List<Uri> load() {
        List<File> list = new ArrayList<>();
        addAll(list, load(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)));
        addAll(list, load(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)));

        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // The arguments are swapped to sort in descending order: files modified at 5000
                // and 3000 come out with 5000 first.
                return Long.valueOf(o2.lastModified()).compareTo(o1.lastModified());
            }
        });

        List<Uri> uris = new ArrayList<>();
        for (File file : list) {
            uris.add(Uri.fromFile(file));
        }
        return uris;
    }

    private static boolean isImage(File f) {
        if (f.isDirectory())
            return false;

        // Only the lower-cased path suffix is checked, so .JPG and .jpeg both count and other
        // formats are skipped.
        return f.getAbsolutePath().toLowerCase().endsWith("jpg") || f.getAbsolutePath().toLowerCase().endsWith("jpeg");
    }

}
