/*
 * Runs one Robolectric JUnit test from a command-line main to open a chosen launcher activity of
 * the app's own package and print what its screen shows. main hands the station name to the test
 * through the "station" system property, runs Device, prints failure traces and exits with the
 * result. Device.launch finds the matching activity and creates AudioCacheService and
 * AudioService, registering their binders so the screen's binds reach them. It then sets the
 * activity up, runs started services, lays the window out and walks its views with print. Teardown
 * destroys the activity first, runs started services again, then destroys both bound services.
 */
package net.mivorio.dev260045.app790927;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The start example: opens a station the way the device's launcher does and prints what its screen shows.
 * The station-server stand-in must already run ({@code java stationserver.StationServer}, port 8790). Run
 * from the repository root with the test class path: {@code StationLauncher Radio229770}.
 */
public class StationLauncher {

    public static void main(String[] args) {
        // JUnitCore cannot pass arguments to a test, so the name travels through a system property
        // that launch reads back.
        System.setProperty("station", args.length > 0 ? args[0] : "Radio229770");
        // Only set when absent, so a value given with -D on the command line takes precedence.
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when the test passed, 1 otherwise, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device: its launcher, the services a screen binds or starts, and the screen itself. */
    @RunWith(RobolectricTestRunner.class)
    public static class Device {

        /**
         * Shared by launch and runStartedServices; audio and cache must be assigned before
         * runStartedServices runs, because it delivers start commands to these same instances.
         */
        private Application app;
        private AudioService audio;
        private AudioCacheService cache;

        @Test
        public void launch() throws Exception {
            app = RuntimeEnvironment.getApplication();
            String station = System.getProperty("station");
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<String> stations = new ArrayList<>();
            ResolveInfo found = null;
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
                // Keeps the simple class name for the error message, e.g. "a.b.Radio229770"
                // becomes "Radio229770".
                stations.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
                // Matching on "." plus the name means "Radio1" does not match "XRadio1"; if
                // several activities match, the last one listed wins.
                if (info.activityInfo.name.endsWith("." + station)) {
                    found = info;
                }
            }
            if (found == null) {
                throw new IllegalArgumentException(station + " is not a launcher activity; these are: " + stations);
            }

            // The services the screen binds, created as the system creates them for a bind.
            ServiceController<AudioCacheService> cacheController =
                    Robolectric.buildService(AudioCacheService.class).create();
            cache = cacheController.get();
            Intent cacheIntent = new Intent(app, AudioCacheService.class);
            // Registered for this exact intent, so a bind with an equal intent receives the
            // cache's binder.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                    cache.onBind(cacheIntent));
            ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
            audio = audioController.get();
            // Registered by component instead, so any bind to AudioService receives this
            // instance's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    audio.onBind(new Intent(app, AudioService.class)));

            // asSubclass throws ClassCastException if the named class is not an Activity.
            Class<? extends Activity> screen = Class.forName(found.activityInfo.name).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                    new Intent(launcher).setClassName(found.activityInfo.packageName, found.activityInfo.name)).setup();
            // setup runs create, start and resume, which may queue service starts; they are run
            // here before the screen is read so their results can show up.
            runStartedServices();
            Activity activity = controller.get();
            View content = activity.getWindow().getDecorView();
            // RecyclerView creates its row views during layout, so without this explicit pass at
            // 1080 by 1920 print would find no rows.
            content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            content.layout(0, 0, 1080, 1920);

            System.out.println("== " + station + " ==");
            print(content, activity);
            Menu menu = shadowOf(activity).getOptionsMenu();
            StringBuilder items = new StringBuilder();
            // The null check covers a screen that has no options menu; only visible items are
            // listed.
            for (int i = 0; menu != null && i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    items.append(items.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
                }
            }
            System.out.println("Menu: " + items);

            // Destroying the activity first lets it unbind and queue any teardown starts, which
            // are run before the services they talk to are destroyed.
            controller.pause().stop().destroy();
            runStartedServices();
            audioController.destroy();
            cacheController.destroy();
        }

        /** Prints the toolbar title, the list's rows and the visible controls, in screen order. */
        private void print(View view, Activity activity) {
            // isShown is false when this view or any ancestor is not visible, so the whole hidden
            // subtree is skipped.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof Toolbar) {
                System.out.println("Toolbar: " + ((Toolbar) view).getTitle());
                // Returning here keeps the toolbar's own title view from being printed a second
                // time as text.
                return;
            }
            if (view instanceof RecyclerView) {
                RecyclerView list = (RecyclerView) view;
                // The count comes from the adapter, while only rows laid out within the 1920-pixel
                // height are printed below, so the count can exceed the listed rows.
                int rows = list.getAdapter() != null ? list.getAdapter().getItemCount() : 0;
                System.out.println("Playlist: " + rows + " rows"
                        + (rows == 0 ? " (is the station-server stand-in running on localhost:8790?)" : ""));
                for (int i = 0; i < list.getChildCount(); i++) {
                    System.out.println("  - " + texts(list.getChildAt(i)));
                }
                return;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i), activity);
                }
                return;
            }
            // Views without an id print an empty name.
            String name = view.getId() != View.NO_ID ? activity.getResources().getResourceEntryName(view.getId()) : "";
            if (view instanceof ImageButton) {
                System.out.println("Button: " + name + " (" + view.getContentDescription() + ")");
            } else if (view instanceof SeekBar) {
                System.out.println("Seek bar: " + name + " at " + ((SeekBar) view).getProgress());
            } else if (view instanceof TextView) {
                System.out.println("Text: " + name + " \"" + ((TextView) view).getText() + "\"");
            }
        }

        /** The texts shown in a row, joined: its title and description. */
        private static String texts(View view) {
            if (view instanceof TextView) {
                // A hidden TextView yields an empty string, which the caller skips so no empty
                // segment or extra separator appears.
                return view.isShown() ? ((TextView) view).getText().toString() : "";
            }
            StringBuilder s = new StringBuilder();
            // A view that is neither a TextView nor a ViewGroup yields an empty string.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    s.append(s.length() > 0 ? " | " : "").append(t);
                }
            }
            return s.toString();
        }

        /**
         * Runs the services the screen and its services started (the playlist manager, the cache's helpers),
         * as the system runs them, until none is left. A bind is listed among them by Robolectric: skipped.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        private void runStartedServices() {
            for (Intent intent; ; ) {
                // Idling the main looper before each take lets posted work start further services,
                // so the loop ends only once the queue stays empty after idling.
                shadowOf(Looper.getMainLooper()).idle();
                if ((intent = shadowOf(app).getNextStartedService()) == null) {
                    return;
                }
                String action = intent.getAction();
                String name = intent.getComponent().getClassName();
                // These two already exist and are bound, so their own instances receive the start
                // command instead of new ones.
                if (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName())) {
                    // Intents with no action or an action ending in ".action.START" are not
                    // delivered.
                    if (action != null && !action.endsWith(".action.START")) {
                        (name.equals(AudioService.class.getName()) ? audio : cache).onStartCommand(intent, 0, 1);
                    }
                    continue;
                }
                Class cls = ReflectionHelpers.loadClass(getClass().getClassLoader(), name);
                // onHandleIntent is protected, so it is called through reflection; calling it
                // directly runs the work synchronously on this thread.
                if (IntentService.class.isAssignableFrom(cls)) {
                    IntentServiceController<? extends IntentService> c =
                            Robolectric.buildIntentService(cls, intent).create();
                    ReflectionHelpers.callInstanceMethod(IntentService.class, c.get(), "onHandleIntent",
                            ReflectionHelpers.ClassParameter.from(Intent.class, intent));
                    c.destroy();
                } else {
                    // Any other service gets create, one start command with start id 1, and
                    // destroy.
                    Robolectric.buildService(cls, intent).create().startCommand(0, 1).destroy();
                }
            }
        }
    }
}
