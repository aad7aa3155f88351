/*
 * Checks, under Robolectric, what the remote and asset track-info loaders hand to their callbacks.
 * The remote tests run against the local StreamServer, once with one open stream and once against
 * a port with no server. The asset test registers metadata with Robolectric's retriever shadow.
 * finish() waits for a loader's background work and then runs its delivery on the main looper.
 * Every callback appends to results, so each test reads what was delivered in the order it
 * arrived. tearDown closes the open stream and the server that a test leaves behind.
 */
package com.mivorio.dev375438.app350786;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    private StreamServer server;
    private HttpURLConnection live;
    private final List<Object> results = new ArrayList<>();

    @After
    public void tearDown() {
        // Ends the /live response that the first test keeps open, so its server thread leaves its
        // loop and lowers the listener count.
        if (live != null) {
            live.disconnect();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the loader's background work, then delivers its result on the main looper. */
    private static void finish(AsyncTask<?, ?, TrackInfo> task) throws Exception {
        // get() only waits for the background work; the result is posted to the main looper, so
        // without idle() the callback would not have run and results would stay empty.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteLoaderReportsTheListenersOfAnOpenStream() throws Exception {
        server = StreamServer.start();
        server.songTitle = "Artist, Song";
        // getInputStream() returns once the response headers arrive, and serveLive sends them only
        // after counting the listener, so the loader sees one listener.
        live = (HttpURLConnection) new URL("http://127.0.0.1:8765/live").openConnection();
        InputStream stream = live.getInputStream();
        stream.read(new byte[256]);

        finish(new RemoteTrackInfoLoader((TrackInfoCallback) results::add)
                .execute("http://127.0.0.1:8765/live"));

        RemoteTrackInfo info = (RemoteTrackInfo) results.get(0);
        assertEquals(1, info.currentListeners);
        // Status 1 and bitrate 64 are the fixed status and the default bitrate that StreamServer
        // reports.
        assertEquals(1, info.status);
        assertEquals(64, info.bitrate);
        // The title contains a comma; it must come back whole because SONGTITLE is the last field
        // of the status line.
        assertEquals("Artist, Song", info.getTitle());
    }

    @Test
    public void remoteLoaderReportsAnUnreachableServer() throws Exception {
        // No server is expected on port 1, so the connection fails.
        String uri = "http://127.0.0.1:1/live";
        finish(new RemoteTrackInfoLoader((TrackInfoCallback) results::add).execute(uri));
        assertEquals(1, results.size());
        // assertSame requires the shared empty instance, not just an equal object.
        assertSame(TrackInfo.empty(), results.get(0));

        results.clear();
        finish(new RemoteTrackInfoLoader(new RemoteTrackInfoLoader.DownloadCallback() {
            @Override
            public void onLoaded(RemoteTrackInfo info) {
                results.add(info);
            }

            @Override
            public void onFailed(String text, int status) {
                results.add(text);
                results.add(status);
            }
        }).execute(uri));
        // Three entries mean that onFailed delivered the URI and ERROR_CONNECTION, and that
        // onLoaded was then called with null.
        assertEquals(3, results.size());
        assertEquals(uri, results.get(0));
        assertEquals(RemoteTrackInfoLoader.ERROR_CONNECTION, results.get(1));
        assertNull(results.get(2));
    }

    @Test
    public void assetLoaderReturnsTheAssetsTags() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio40865/low_tone.wav");
        // The shadow looks tags up by data source, so this source must match the descriptor,
        // offset and length the loader passes to the retriever, or the tags are not found.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");

        finish(new AssetTrackInfoLoader(results::add).execute(fd));

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Mivorio", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2024", info.year);
        assertEquals("Test", info.genre);
    }
}
