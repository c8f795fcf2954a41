/*
 * Stand-in for Firebase Storage (not served): an object's content type, read from its bytes, and size.
 */
package com.google.firebase.storage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class StorageMetadata {

    private final String contentType;
    private final long sizeBytes;

    StorageMetadata(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            contentType = URLConnection.guessContentTypeFromStream(in);
        }
        sizeBytes = file.length();
    }

    public String getContentType() {
        return contentType;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }
}
