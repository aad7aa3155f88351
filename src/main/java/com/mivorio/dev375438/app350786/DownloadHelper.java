package com.mivorio.dev375438.app350786;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one URL into a file over HTTP. The data goes into a ".part" file next to the target,
 * which is renamed only when the transfer is complete, so the target never holds a partial file.
 */
public final class DownloadHelper {

    public interface DownloadListener {
        void setTotalBytes(long totalBytes);

        /** Called every getChunkSize() bytes; returns true to stop the download. */
        boolean onProgress(long bytesSoFar);

        int getChunkSize();
    }

    private DownloadHelper() {
    }

    /**
     * Throws an IOException for an HTTP error, for a response whose MIME type is in
     * unacceptableMimeTypes and for a failed transfer. A download the listener stops returns
     * without a file.
     */
    public static void download(String fromUri, File to, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        // The partial file sits in the target's own directory, so the rename stays within one file
        // system. A leftover from an earlier attempt is overwritten.
        File partFile = new File(to.getPath() + ".part");
        // Set only after the rename succeeds. Every other way out, including the listener stopping
        // or an exception, deletes the partial file in finally.
        boolean complete = false;
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            // This sends the request; only 2xx codes go on to the type check and the transfer.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage()
                        + ": " + fromUri);

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // "text/html; charset=utf-8" is compared as "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
            }

            // -1 when the server sends no Content-Length.
            listener.setTotalBytes(connection.getContentLengthLong());
            long bytesSoFar = 0;
            // The first report comes after at least one chunk, each later one a chunk after the
            // last report. With a chunk of 65536 and full 8192-byte reads, reports fall at 65536,
            // 131072 and so on.
            long nextReport = listener.getChunkSize();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    if (bytesSoFar >= nextReport) {
                        // Returning here skips the rename. The streams close, then finally
                        // disconnects and deletes the partial file.
                        if (listener.onProgress(bytesSoFar)) return;
                        nextReport = bytesSoFar + listener.getChunkSize();
                    }
                }
            }
            // renameTo reports failure by returning false, not by throwing, so the result must be
            // checked.
            if (!partFile.renameTo(to))
                throw new IOException("Unable to rename " + partFile + " to " + to);
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) partFile.delete();
        }
    }
}
