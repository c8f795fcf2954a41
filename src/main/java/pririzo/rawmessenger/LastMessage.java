package pririzo.rawmessenger;

import pririzo.rawmessenger.data.Msg;

/**
 * The newest message of one conversation with its contact; sorts like its message, newest first.
 */
public class LastMessage implements Comparable<LastMessage> {

    private Msg message;
    private Contact contact;

    public Msg getMessage() {
        return message;
    }

    public void setMessage(Msg message) {
        this.message = message;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    @Override
    public int compareTo(LastMessage o) {
        return message.compareTo(o.getMessage());
    }
}
