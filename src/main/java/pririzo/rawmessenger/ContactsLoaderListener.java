/*
 * Callback that receives the contact list once it is loaded.
 */
package pririzo.rawmessenger;

import java.util.List;

public interface ContactsLoaderListener {
    void onLoad(List<Contact> contacts);
}
