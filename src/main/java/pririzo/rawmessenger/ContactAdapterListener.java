/*
 * Callback that receives the contact a user picked.
 */
package pririzo.rawmessenger;

public interface ContactAdapterListener {
    void onClick(Contact contact);
}
