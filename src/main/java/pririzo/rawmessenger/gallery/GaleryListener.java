/*
 * Callback that receives the gallery's current selection after every tap on a cell.
 */
package pririzo.rawmessenger.gallery;

import android.net.Uri;

import java.util.List;

public interface GaleryListener {
    void onSelected(List<Uri> selected);
}
