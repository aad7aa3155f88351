package com.mivorio.dev375438.app350786;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's status from its server: the SHOUTcast v1 page /7.html on the stream's
 * scheme, host and port, whose body is the line
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 *
 * A TrackInfoCallback gets a RemoteTrackInfo, or TrackInfo.empty() on failure. A DownloadCallback
 * gets onLoaded(info); on failure onFailed(streamUri, code) with one of the negative codes below,
 * then onLoaded(null).
 */
public class RemoteTrackInfoLoader extends TrackInfoLoader<String> {

    /** Receives the result of a lookup, or its failure. */
    public interface DownloadCallback {
        void onLoaded(RemoteTrackInfo info);

        void onFailed(String streamUri, int error);
    }

    /** The server could not be reached or read (also a malformed URI). */
    public static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP status other than 200. */
    public static final int ERROR_HTTP_STATUS = -2;
    /** The answer is not a status line. */
    public static final int ERROR_NOT_STATUS = -3;

    /**
     * Applies to connecting and to each read separately, not to the whole lookup.
     */
    private static final int TIMEOUT_MS = 15000;

    private final DownloadCallback downloadCallback;
    private String streamUri;
    /**
     * 0 means success; doInBackground sets it, and AsyncTask runs onPostExecute only after
     * doInBackground returns.
     */
    private int failure;

    public RemoteTrackInfoLoader(TrackInfoCallback callback) {
        super(callback);
        this.downloadCallback = null;
    }

    public RemoteTrackInfoLoader(DownloadCallback callback) {
        // No TrackInfoCallback, so onPostExecute reports through downloadCallback instead.
        super(null);
        this.downloadCallback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        streamUri = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 servers give the status line only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                failure = ERROR_HTTP_STATUS;
                return TrackInfo.empty();
            }
            RemoteTrackInfo info = parse(read(connection.getInputStream()));
            if (info == null) {
                failure = ERROR_NOT_STATUS;
                return TrackInfo.empty();
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            failure = ERROR_CONNECTION;
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (downloadCallback == null) {
            super.onPostExecute(info);
        } else if (failure != 0) {
            downloadCallback.onFailed(streamUri, failure);
            // onLoaded always follows onFailed, so every lookup ends with exactly one onLoaded.
            downloadCallback.onLoaded(null);
        } else {
            // The cast holds, because with no failure info came from parse.
            downloadCallback.onLoaded((RemoteTrackInfo) info);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The body is decoded as UTF-8 whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line inside the page's body (the song title may hold commas); null if none. */
    static RemoteTrackInfo parse(String page) {
        String line = page;
        // The tags are found case-insensitively; a page with no <body> tag is taken whole as the
        // line.
        int body = page.toLowerCase(Locale.US).indexOf("<body>");
        if (body >= 0) {
            line = page.substring(body + "<body>".length());
            int end = line.toLowerCase(Locale.US).indexOf("</body>");
            if (end >= 0) {
                line = line.substring(0, end);
            }
        }
        // The limit of 7 keeps commas in the song title inside the last field:
        // "3,1,5,100,2,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = line.trim().split(",", 7);
        // Fewer than seven fields is not a status line.
        if (fields.length < 7) {
            return null;
        }
        RemoteTrackInfo info = new RemoteTrackInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Only the ends of the whole line were trimmed; the title is kept as it is.
        info.title = fields[6];
        return info;
    }
}
