package ralleren.bsd.backseat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import ralleren.bsd.backseat.activities.CaptureSignature;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.activities.ReceiptActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.AppConstants;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.CardTypeFragment;
import ralleren.bsd.backseat.fragments.HomeFragment;
import ralleren.bsd.backseat.services.BackseatService;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start runner: it writes the car's settings, creates
 * the front-seat link service when MainActivity binds it, and starts MainActivity.
 */
public class AppHost {
    private static ActivityController<MainActivity> mainController;
    private static long lastRun;
    private static BackseatService linkService;
    // The app's statics as a new process has them; tests of one class share a process.
    private static final Class<?>[] STATEFUL_CLASSES = {StaticDeclarations.class, BackSeatStatus.class, AppConstants.class,
            MainActivity.class, ReceiptActivity.class, CaptureSignature.class, HomeFragment.class, CardTypeFragment.class};
    /**
     * Filled on the first startMainActivity in a process, and restored on later ones.
     */
    private static final Map<Field, Object> initialStatics = new HashMap<>();

    private static void resetStatics() {
        try {
            for (Class<?> statefulClass : STATEFUL_CLASSES) {
                for (Field field : statefulClass.getDeclaredFields()) {
                    // Only static, non-final fields are recorded and restored.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        if (!initialStatics.containsKey(field)) initialStatics.put(field, field.get(null));
                        else field.set(null, initialStatics.get(field));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
    private static final List<ActivityController<? extends Activity>> openActivities = new ArrayList<>();

    /** Settings as key, value pairs, e.g. "SERVER_URL", "http://127.0.0.1:8081/api". */
    public static void setSettings(String... keyValues) {
        Application app = RuntimeEnvironment.getApplication();
        // This is the same preferences file startMainActivity gives the app. commit writes it
        // before returning. The arguments must come in pairs; an odd count throws.
        android.content.SharedPreferences.Editor editor = app.getSharedPreferences("CUSTOMER_DATA_PREF", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    public static ActivityController<MainActivity> startMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        resetStatics();
        // With no previous run, the first looper run does not move Android's clock by the time
        // since the last test.
        lastRun = 0;
        StaticDeclarations.userInfoPrefs = app.getSharedPreferences("CUSTOMER_DATA_PREF", Context.MODE_PRIVATE);
        // Stops the previous test's link thread and closes its socket before a new service starts.
        if (linkService != null) linkService.onDestroy();
        // A device has its id from the start; Robolectric's settings start empty.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        linkService = Robolectric.setupService(BackseatService.class);
        // The app's bindService gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackseatService.class), linkService.onBind(null));
        openActivities.clear();
        // The device's decoder knows the clips the app plays: each lasts 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets the startup posts and the front-seat connection settle.
        idle(200);
        return mainController;
    }

    /**
     * The activity in view. Activities the app started are created here, as Android would, and
     * MainActivity resumes once they are closed.
     */
    public static Activity topActivity() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            try {
                // MainActivity is paused and stopped only when the first activity opens over it.
                if (openActivities.isEmpty()) mainController.pause().stop();
                openActivities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Iterator<ActivityController<? extends Activity>> i = openActivities.iterator(); i.hasNext(); ) {
            ActivityController<? extends Activity> controller = i.next();
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                i.remove();
                // MainActivity restarts only when the last opened activity has closed.
                if (openActivities.isEmpty()) mainController.restart().resume();
            }
        }
        // The activity opened last is the one on top.
        return openActivities.isEmpty() ? mainController.get() : openActivities.get(openActivities.size() - 1).get();
    }

    /** The view with this id name in the dialog on top, or else in the activity in view. */
    public static View findView(String idName) {
        Activity activity = topActivity();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest dialog first, and only shown dialogs count.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) return dialogs.get(i).findViewById(id);
        }
        // Null when neither a shown dialog nor the activity has the view. Tests rely on this to
        // see that a dialog has closed.
        return activity.findViewById(id);
    }

    /**
     * Runs the main looper for a while, so posts from other threads arrive. Android's clock is
     * moved on with the real one, so delayed posts come when they would on a device.
     */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The loop always runs at least once, even for 0 ms.
        do {
            runLooper();
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; false when it did not within the time. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            runLooper();
            if (condition.getAsBoolean()) return true;
            sleep(10);
        }
        // One last check after the deadline.
        return condition.getAsBoolean();
    }

    private static void runLooper() {
        long now = System.currentTimeMillis();
        // Moves Android's clock by the real time since the last run. For example, runs 10 ms apart
        // move it about 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastRun == 0 ? 0 : Math.max(0, now - lastRun)));
        lastRun = now;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt();
        }
    }
}
