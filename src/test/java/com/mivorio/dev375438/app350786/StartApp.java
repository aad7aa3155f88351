package com.mivorio.dev375438.app350786;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric: the manifest's LAUNCHER activity, with the sound server
 * stand-in running. Prints the visible texts and writes target/screen.png. Not a test (no "Test"
 * suffix, so "mvn test" skips it); run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StreamServer server = StreamServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            // If several activities match, the first is used; if none match, get(0) throws and the
            // run ends.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
            ActivityInfo info = found.get(0).activityInfo;
            // Makes the intent explicit, so the activity receives an intent that names its own
            // component.
            launch.setClassName(info.packageName, info.name);
            Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
            // setup() drives create, start, post-create, resume and making the window visible, so
            // the decor view has been laid out before it is read.
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            // Runs messages queued during startup, such as posted results, so the printed text and
            // the picture show their effect.
            shadowOf(Looper.getMainLooper()).idle();

            View decor = activity.getWindow().getDecorView();
            System.out.println("Started " + info.name);
            printTexts(decor);

            // The size comes from the layout done in setup(); createBitmap throws if either side
            // is zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target folder must already
            // exist or the stream cannot be opened.
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/screen.png (" + decor.getWidth() + "x" + decor.getHeight() + ")");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // isShown() is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        // Children are visited in index order after their parent, so texts print depth first, top
        // of the tree first.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
