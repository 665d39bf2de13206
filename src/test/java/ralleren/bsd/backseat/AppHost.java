package ralleren.bsd.backseat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.services.BackseatService;

import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start runner: it writes the car's settings, creates
 * the front-seat link service when MainActivity binds it, and starts MainActivity.
 */
public class AppHost {

    /** Settings as key, value pairs, e.g. "SERVER_URL", "http://127.0.0.1:8081/api". */
    public static void setSettings(String... keyValues) {
        Application app = RuntimeEnvironment.getApplication();
        android.content.SharedPreferences.Editor editor = app.getSharedPreferences("CUSTOMER_DATA_PREF", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            editor.putString(keyValues[i], keyValues[i + 1]);
        }
        editor.commit();
    }

    public static ActivityController<MainActivity> startMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        // A device has its id from the start; Robolectric's settings start empty.
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5a1b2c3d4e5f6071");
        BackseatService service = Robolectric.setupService(BackseatService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackseatService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(200);
        return controller;
    }

    /** Runs the main looper for a while, so posts from other threads arrive. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; false when it did not within the time. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
