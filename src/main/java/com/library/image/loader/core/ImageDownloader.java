/*
 * Fetches a URL with HttpURLConnection and streams the body, 8 KB at a time, into a file in the
 * app's cache directory, then returns that file. A status other than 200 throws IOException before
 * the file is opened. The connection is disconnected on every path.
 */
package com.library.image.loader.core;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image into the app's cache folder.
 */
public class ImageDownloader {

    /**
     * @return the saved file, named after the URL's hash
     */
    public static File download(Context context, String url) throws IOException {
        // The name comes from String.hashCode in hex, so the same URL always maps to the same file
        // and overwrites it, and two URLs with equal hashes share one file.
        File file = new File(context.getCacheDir(), "img_" + Integer.toHexString(url.hashCode()));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } finally {
            connection.disconnect();
        }
        return file;
    }
}
