package com.mivorio.dev375438.app350786;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part for the screen tests, which Android does on a device: it registers the media
 * the player may open, binds the screens to one AudioService, and runs the services they start.
 */
final class ScreenHost {
    static final String P = "com.mivorio.dev375438.app350786.";
    /**
     * Every registered medium lasts this many milliseconds.
     */
    static final int DURATION = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;
    final ActivityController<? extends Activity> controller;
    Activity activity;
    /** The started services that keep running between their intents (all but IntentServices). */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** The intents the screens bind with: Android hands them to onBind, never to onStartCommand. */
    private final List<Intent.FilterComparison> binds = new ArrayList<>();

    /**
     * The screens the screen tests are run over, one parameter each.
     */
    static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio40865.class}, {Audio40870.class},
                {Audio40872.class}, {Audio40873.class}, {Audio40874.class}});
    }

    ScreenHost(Class<? extends Activity> screen) throws IOException {
        this(screen, null);
    }

    /** A host whose screen is launched with the given intent (null: the plain launch). */
    ScreenHost(Class<? extends Activity> screen, Intent launch) throws IOException {
        String folder = screen.getSimpleName();
        // An asset is keyed by its offset in the APK, so its registration matches the descriptor
        // the player is given.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String asset : new String[] {"low_tone.wav", "high_tone.wav"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength()), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            }
        }
        // Stream URLs are taken from Audio40865's list and renamed for this screen. For
        // Audio40870, ".../Audio40865_remote.wav" becomes ".../Audio40870_remote.wav".
        for (String url : app.getResources().getStringArray(R.array.Audio40865_track_files)) {
            if (url.startsWith("http")) {
                url = url.replace("Audio40865", folder);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            }
        }
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService hands every screen this one instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(null));
        // The START intent is recorded as a bind, so run() never delivers it to onStartCommand.
        binds.add(new Intent.FilterComparison(new Intent(P + "soundboard.action.START", null, app, AudioService.class)));
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // The cache service is kept in running, so started intents reach the same instance the
        // screens are bound to.
        running.put(AudioCacheService.class, cache);
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cacheBind, new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        binds.add(new Intent.FilterComparison(cacheBind));
        // The activity is only built here; open() creates and shows it.
        controller = Robolectric.buildActivity(screen, launch);
    }

    /** Opens the screen and lets its list load through its playlist manager. */
    Activity open() {
        activity = controller.setup().get();
        run();
        return activity;
    }

    /** Delivers the broadcasts and runs the started services until nothing is left to do. */
    void run() {
        // Allows at most 100 rounds; services that keep starting one another fail the test.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // FilterComparison matches on action, data, type, component and categories, not
            // extras.
            if (!binds.contains(new Intent.FilterComparison(intent))) {
                start(intent);
            }
        }
        throw new AssertionError("the services never settle");
    }

    private void start(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // AudioService intents always go to the one bound instance.
            if (cls == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
                return;
            }
            @SuppressWarnings("unchecked")
            Service service = running.containsKey(cls) ? running.get(cls)
                    : Robolectric.buildService((Class<? extends Service>) cls, intent).create().get();
            // An IntentService is built afresh for each intent; other services are kept and
            // reused.
            if (!(service instanceof IntentService)) {
                running.put(cls, service);
            }
            if (service instanceof IntentService) {
                // The call below handles the intent here; the service's own thread must not too.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                ((Looper) looper.get(service)).quit();
            }
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The row of a track, laid out as the list shows it. */
    View row(int position) {
        DetachingRecyclerView recycler = activity.findViewById(R.id.recycler);
        // A fixed 480 by 800 layout creates the rows. A row laid out past 800 px has no holder,
        // and the lookup below returns null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context-menu item of the given group, as a user does. */
    boolean pick(int position, int group) {
        boolean handled = select(position, group);
        run();
        return handled;
    }

    /** Picks a row's context-menu item without running the services it starts. */
    boolean select(int position, int group) {
        // Builds the menu the long press would show, from the row's own context-menu code.
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                return activity.onContextItemSelected(item);
            }
        }
        // Returns false when no item of the group exists.
        return false;
    }

    /**
     * Ends the app as its process ends: the screen finishes, the services finish their work and
     * are destroyed, and the cache maps, held in a static field, are gone.
     */
    void quit() {
        // The screen is destroyed first, then the work it started runs. The services are destroyed
        // next, and a second run delivers what their onDestroy starts.
        controller.pause().stop().destroy();
        run();
        for (Service service : running.values()) {
            service.onDestroy();
        }
        audio.onDestroy();
        run();
        // The static cache map would otherwise survive into the next app start.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Drops the broadcast manager and the cache map, whose one instance outlives a test. */
    static void close() throws ReflectiveOperationException {
        // Both live in static fields and would leak into the next test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
