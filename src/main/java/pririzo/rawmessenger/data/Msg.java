/*
 * Holds one chat message (sender, text, timestamp and optional attachment keys), builds it from a
 * database field map with parse, and orders messages newest first.
 */
package pririzo.rawmessenger.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Msg implements Comparable<Msg>, Serializable {
    private List<String> attachments;
    private String from;
    private String text;
    private long time;

    public Msg() {
    }

    public List<String> getAttachments() {
        return attachments;
    }

    public int getAttachmentsSize() {
        if (attachments == null)
            return 0;
        return attachments.size();
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public int compareTo(Msg o) {
        // Compares the other message's time against this one, which reverses the natural order:
        // with times 100 and 200, the message at 200 sorts first.
        return Long.valueOf(o.getTime()).compareTo(time);
    }

    public void addAttach(String key) {
        // The list is created on first use, so a message without attachments keeps null and
        // getAttachmentsSize reports 0.
        if (attachments == null)
            attachments = new ArrayList<String>();
        attachments.add(key);
    }

    public static Msg parse(Map<String, Object> map) {
        Msg msg = new Msg();
        msg.setText((String) map.get("text"));
        // The map must hold a Long under time; a missing entry fails when it is unboxed into the
        // primitive field.
        msg.setTime((Long) map.get("time"));
        msg.setFrom((String) map.get("from"));

        if (map.containsKey("attachments")) {
            msg.setAttachments((List<String>) map.get("attachments"));
        }
        return msg;
    }


}
