package pririzo.rawmessenger;

public class Format {

    /**
     * Keeps only the digits and '+' of a phone number, e.g. "+1 (555) 123-4567" gives "+15551234567".
     */
    public static String fixPhone(String phone) {
        if (phone == null)
            return null;
        return phone.replaceAll("[^0-9+]", "");
    }
}
