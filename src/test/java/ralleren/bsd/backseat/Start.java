package ralleren.bsd.backseat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import ralleren.bsd.backseat.common.StaticDeclarations;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs Backseat on Robolectric, the host here (start.sh starts it; it is not one of the tests).
 * It prints the app's log and writes a screenshot to target/screenshots each time the screen in
 * view changes. Lines typed on its input act for the passenger: "tap <view id>", "long <view id>",
 * "type <view id> <text>", "draw <view id>" (a stroke across it, e.g. a signature), "shot" (a
 * screenshot now).
 * System properties: run.seconds (how long to run, 0 = until stopped) and the settings
 * backseat.server, backseat.frontseat, backseat.icabbi, backseat.swiper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class Start {
    /**
     * The input thread adds and the test thread polls, so the queue must be concurrent.
     */
    private final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
    private int screenshotCount;
    /**
     * Starting empty makes the first screen differ, so it always gets a screenshot.
     */
    private String screenInView = "";

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AppHost.setSettings("SERVER_URL", System.getProperty("backseat.server", BuildConfig.SERVER_URL),
                "FRONT_SEAT_ADDRESS", System.getProperty("backseat.frontseat", ""),
                "ICABBI_ADDRESS", System.getProperty("backseat.icabbi", ""),
                "SWIPER_TYPE", System.getProperty("backseat.swiper", "Ingenico"));
        AppHost.startMainActivity();
        // readLine blocks, so stdin is read on its own thread. Being a daemon, it does not keep
        // the JVM alive after run() ends.
        Thread input = new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                // The loop ends at end of input (readLine returns null). Read errors end it
                // silently.
                for (String line; (line = reader.readLine()) != null; ) commands.add(line.trim());
            } catch (Exception ignored) {
            }
        });
        input.setDaemon(true);
        input.start();

        long seconds = Long.parseLong(System.getProperty("run.seconds", "0"));
        // For example, run.seconds=30 runs for 30000 ms. 0 or less runs until the process is
        // stopped.
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            // Idling before commands lets the app settle. Idling after lets a command's effects
            // land before the screen is described.
            AppHost.idle(100);
            for (String command; (command = commands.poll()) != null; ) {
                runCommand(command);
            }
            AppHost.idle(100);
            String screen = describeScreen();
            if (!screen.equals(screenInView)) {
                screenInView = screen;
                screenshot(screen);
            }
        }
    }

    private void runCommand(String command) throws Exception {
        // A limit of 3 keeps spaces in typed text. "type etName A B" gives ["type", "etName", "A
        // B"].
        String[] words = command.split("\\s+", 3);
        // shot needs no view id, so it is handled before the lookup.
        if (words[0].equals("shot")) {
            screenshot(describeScreen());
            return;
        }
        View view = words.length > 1 ? AppHost.findView(words[1]) : null;
        // An unknown id, or a command with none, is only reported and the run goes on.
        if (view == null) {
            System.out.println("[start] no view for: " + command);
        } else if (words[0].equals("tap")) {
            view.performClick();
        } else if (words[0].equals("long")) {
            view.performLongClick();
        } else if (words[0].equals("type") && words.length > 2) {
            ((android.widget.TextView) view).setText(words[2]);
        } else if (words[0].equals("draw")) {
            // All three events share the down time. They come 0, 50 and 100 ms in, at 20%, 50% and
            // 80% of the width, moving from mid-height up to 0.6 and down to 1.3 times it.
            long now = android.os.SystemClock.uptimeMillis();
            float y = view.getHeight() / 2f;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() * 0.2f, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, view.getWidth() * 0.5f, y * 0.6f, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, view.getWidth() * 0.8f, y * 1.3f, 0));
        }
    }

    /** Which activity, screen, dialog and media are in view. */
    private String describeScreen() {
        Activity activity = AppHost.topActivity();
        // This name is both the change key and part of the screenshot file name, so spaces become
        // underscores.
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName()).append('-').append(StaticDeclarations.fragmentInView.replace(' ', '_'));
        // One "-dialog" per dialog makes a second dialog count as a new screen.
        for (Dialog dialog : dialogsOver(activity)) screen.append("-dialog");
        for (String media : new String[]{"image_view", "webView", "video_player"}) {
            View view = activity.findViewById(activity.getResources().getIdentifier(media, "id", activity.getPackageName()));
            if (view != null && view.isShown()) {
                // An image still loading (the loader clears it first) is not in view yet.
                if (view instanceof ImageView && ((ImageView) view).getDrawable() == null) return screenInView;
                screen.append('-').append(media);
            }
        }
        return screen.toString();
    }

    /** The dialogs showing over this activity, oldest first. */
    private static List<Dialog> dialogsOver(Activity activity) {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog shown again is listed again, and is then on top.
            dialogs.remove(dialog);
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (dialog.isShowing() && owner == activity) dialogs.add(dialog);
        }
        return dialogs;
    }

    /** Draws the top activity and the dialogs over it, as the tablet shows them. */
    private void screenshot(String name) throws Exception {
        Activity activity = AppHost.topActivity();
        View decor = activity.getWindow().getDecorView();
        // The decor must already be laid out, since a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        for (Dialog dialog : dialogsOver(activity)) {
            View dialogView = dialog.getWindow().getDecorView();
            // save/restore keeps one dialog's translation from carrying over to the next.
            canvas.save();
            // Dialogs are centred. A 1280-px decor and a 600-px dialog give an x offset of 340.
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        File folder = new File("target/screenshots");
        folder.mkdirs();
        // The two-digit counter keeps files in order, such as 03-MainActivity-....png. Past 99 it
        // widens to three digits.
        File file = new File(folder, String.format("%02d-%s.png", ++screenshotCount, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screenshot " + file.getPath());
    }
}
