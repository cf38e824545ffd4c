/*
 * Runs the app from a plain main method inside Robolectric, which sets up Android only inside its
 * test runner, so main runs the nested test class through JUnitCore. For each of the two starts,
 * the loop polls the main looper and reacts to two events: a new permission request, which it
 * grants and reports back to the screen, and a newly started activity, which it builds and watches
 * instead. Each event restarts a 4-second quiet window, and the start ends when that window passes
 * with no event.
 */
package net.norvito.waple;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Starts the app as a device would: the backend stand-in server, then the activity that the manifest
 * names as MAIN/LAUNCHER, following each screen the app opens; twice: a new install, then its next start.
 * Prints each start's last screen's class and visible texts and saves a PNG of it to target/start.png.
 * Run: mvn -q test-compile exec:exec
 */
public class Start {
    /**
     * Failure traces are printed before exiting, and the exit status is 0 only if the launch test
     * passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // Started once, before both starts, and never stopped here; System.exit in main ends
            // the process.
            backend.WapleServer.start();
            Application app = RuntimeEnvironment.getApplication();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // Resolves the MAIN/LAUNCHER intent against the manifest. If no activity declares it,
            // info is null and the next line throws.
            ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
            // An explicit class name gives the intent a component, which open needs to load the
            // class.
            main.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A new install first, then the next start of the same install (its prefs and database kept).
            for (int start = 1; start <= 2; start++) {
                System.out.println("Start " + start + ":");
                Activity screen = open(main);
                // getLastRequestedPermission keeps returning the same request on every poll, so
                // the request already answered is remembered and is not granted again.
                ShadowActivity.PermissionsRequest handled = null;
                // Marks the time of the last event. For example, a screen that starts another at 1
                // s keeps the loop running until about 5 s.
                long quiet = System.currentTimeMillis();
                while (System.currentTimeMillis() - quiet < 4000) {
                    // idleFor advances the looper's clock by 200 ms, running delayed messages such
                    // as timed screen changes. The real 50 ms sleep gives background threads time
                    // to progress.
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
                    Thread.sleep(50);
                    ShadowActivity shadow = Shadows.shadowOf(screen);
                    ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
                    if (asked != null && asked != handled) {
                        // The person at the device allows what the app asks for.
                        handled = asked;
                        Shadows.shadowOf(app).grantPermissions(asked.requestedPermissions);
                        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every
                        // requested permission is reported as granted.
                        int[] granted = new int[asked.requestedPermissions.length];
                        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                        quiet = System.currentTimeMillis();
                    }
                    // Intents with no component are taken off the queue and ignored.
                    Intent next = Shadows.shadowOf(app).getNextStartedActivity();
                    if (next != null && next.getComponent() != null) {
                        // From here on, only the new screen is polled for permission requests and
                        // drawn at the end.
                        screen = open(next);
                        quiet = System.currentTimeMillis();
                    }
                }
                System.out.println("Screen: " + screen.getClass().getName());
                View root = screen.getWindow().getDecorView();
                printTexts(root);
                // Math.max(1, …) keeps the bitmap at least 1×1, because createBitmap rejects a
                // zero width or height, as happens with a decor view that has not been laid out.
                Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(shot));
                // The same path is written at both starts, so the second start's screen is the one
                // kept. The target directory must already exist.
                try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                    shot.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Saved target/start.png");
            }
        }

        private static Activity open(Intent intent) throws ClassNotFoundException {
            // asSubclass throws if the named class is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            // The person taps the screen's "Allow" button when it shows one.
            View allow = controller.get().findViewById(R.id.grant);
            if (allow != null) allow.performClick();
            return controller.get();
        }

        private static void printTexts(View view) {
            // A view that is not VISIBLE is skipped together with all its children, whether it is
            // INVISIBLE or GONE.
            if (view.getVisibility() != View.VISIBLE) return;
            // Empty texts are skipped. Texts are printed depth-first in child order.
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
