/*
 * Drives the app's power and boot broadcasts on Robolectric, with a back office and a front seat
 * started fresh for each test. Each test then checks what the app leaves behind: back-office
 * alerts, the stored restart reason, toasts, spoken text, the keyguard lock and power-off lines in
 * the su log. Broadcasts go through send, which runs only what is due now, while advance moves the
 * main looper's clock, so the sleep timer can be traced millisecond by millisecond.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;
import frontseat.FrontSeat;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** The power and system broadcasts through the manifest's SystemsBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class PowerEventsTest {
    /**
     * Sleep timer length in milliseconds; the tests expect the lock after one period and the
     * power-off after a second one, at 1000 and 2000 ms.
     */
    private static final long PERIOD = 1000;
    private static final Path SU_LOG = Paths.get(System.getenv().getOrDefault("SU_LOG", "/tmp/backseat-su.log"));
    private BackOffice backOffice;
    private FrontSeat frontSeat;
    private MainActivity activity;
    private SharedPreferences prefs;
    private KeyguardManager keyguard;

    /**
     * The two servers start first because their addresses must be in the settings before the main
     * activity starts.
     */
    @Before
    public void setUp() throws Exception {
        backOffice = BackOffice.start(0);
        frontSeat = FrontSeat.start(0);
        AppHost.setSettings("SERVER_URL", backOffice.getBaseUrl(), "FRONT_SEAT_ADDRESS", "127.0.0.1:" + frontSeat.getPort());
        activity = AppHost.startMainActivity().get();
        prefs = activity.getSharedPreferences("CUSTOMER_DATA_PREF", Context.MODE_PRIVATE);
        keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
    }

    @After
    public void tearDown() {
        backOffice.stop();
        frontSeat.stop();
    }

    /** Sends the broadcast and runs what is due now, without moving Android's clock. */
    private void send(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves Android's clock on by exactly this much, so the sleep periods can be counted. */
    private void advance(long millis) {
        // idleFor runs each task due inside the window, so advance(999) then advance(1) lands
        // exactly on a 1000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> alerts() {
        return backOffice.received().stream().filter(line -> line.startsWith("SendBackOfficeAlert")).collect(Collectors.toList());
    }

    /** The power-offs that the su stand-in recorded. */
    private int powerOffs() {
        try {
            // A missing file counts as zero power-offs, and only lines ending exactly in the
            // reboot command count.
            return Files.exists(SU_LOG) ? (int) Files.readAllLines(SU_LOG).stream().filter(line -> line.endsWith("su -c reboot -p")).count() : 0;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean spoken(String text) {
        return ShadowLog.getLogsForTag("TextToSpeech").stream().anyMatch(log -> log.msg.equals(text));
    }

    @Test
    public void bootSendsTheAlertOfTheRestartReason() {
        // Each row is a stored restart reason and the start of the alert it should produce; the
        // empty reason yields the plain powered-on alert.
        String[][] cases = {{"Back-Office", "alertMessage=Device restarted by Back-Office at "},
                {"Device Powered OFF (09:15:00 PM)", "alertMessage=Device Powered OFF (09:15:00 PM) and Powered ON ("},
                {"", "alertMessage=Device Powered ON at "}};
        for (int i = 0; i < cases.length; i++) {
            AppSharedPreferences.setRestartDeviceReason(activity, cases[i][0]);
            send(Intent.ACTION_BOOT_COMPLETED);
            // Each boot must add exactly one alert, so the expected count is i + 1; the copy is
            // final so the lambda can capture it.
            final int sent = i + 1;
            assertTrue(cases[i][0], AppHost.idleUntil(() -> alerts().size() == sent, 5000));
            assertTrue(alerts().get(i), alerts().get(i).contains(cases[i][1]));
            assertEquals("", AppSharedPreferences.getRestartDeviceReason(activity));
        }
        assertTrue(StaticDeclarations.DEVICE_BOOTED);

        // Before the app is up the alert waits, and a Timer thread sends it once the app is there.
        StaticDeclarations.GLOBAL_CONTEXT = null;
        // With no global context the alert is held back, so after a second the count must still be
        // 3.
        send("android.intent.action.QUICKBOOT_POWERON");
        AppHost.idle(1000);
        assertEquals(3, alerts().size());
        StaticDeclarations.GLOBAL_CONTEXT = activity;
        // Restoring the context lets the waiting alert go out, and up to 6 seconds are allowed for
        // the timer to send it.
        assertTrue(AppHost.idleUntil(() -> alerts().size() == 4, 6000));
        AppHost.idle(500);
        assertEquals("each broadcast reaches the receiver once", 4, alerts().size());
        assertTrue(alerts().get(3).contains("alertMessage=Device Powered ON at "));
    }

    @Test
    public void shutdownWhileChargingRecordsThePowerButton() {
        // The counters start non-zero so their reset on shutdown is visible; -1 as the read
        // default tells a removed key from a zeroed one.
        prefs.edit().putLong("LAST_RECEIVED_DATA_USAGE", 500).putLong("LAST_SENT_DATA_USAGE", 700).commit();
        BackSeatStatus.pimBatteryCharging = "1";
        send(Intent.ACTION_SHUTDOWN);
        // Charging at shutdown stores a time-stamped reason such as Device Powered OFF (09:15:00
        // PM), the form the boot test feeds back in.
        assertTrue(AppSharedPreferences.getRestartDeviceReason(activity).matches("Device Powered OFF \\(\\d\\d:\\d\\d:\\d\\d [AP]M\\)"));
        assertEquals(0, prefs.getLong("LAST_RECEIVED_DATA_USAGE", -1));
        assertEquals(0, prefs.getLong("LAST_SENT_DATA_USAGE", -1));

        // A reason of the timer or the back office is kept, and on battery none is recorded.
        AppSharedPreferences.setRestartDeviceReason(activity, "ShutDownTimer");
        send(Intent.ACTION_SHUTDOWN);
        assertEquals("ShutDownTimer", AppSharedPreferences.getRestartDeviceReason(activity));
        AppSharedPreferences.setRestartDeviceReason(activity, "");
        BackSeatStatus.pimBatteryCharging = "0";
        send(Intent.ACTION_SHUTDOWN);
        assertEquals("", AppSharedPreferences.getRestartDeviceReason(activity));
    }

    @Test
    public void powerDisconnectedLocksThenPowersOff() throws Exception {
        // Making the app an active admin lets the lock succeed; notAnActiveAdminStillPowersOff
        // covers the opposite case.
        shadowOf(StaticDeclarations.devicePolicyManager).setActiveAdmin(StaticDeclarations.componentName);
        // The first message sets the sleep timer to PERIOD, and the second gives the trip that
        // must be restored later.
        frontSeat.send("{\"MessageType\":2002,\"SDPIMSleepTimer\":" + PERIOD + "}");
        frontSeat.send("{\"MessageType\":2001,\"tripData\":{\"confirmationNumber\":\"C1001\"},\"TOTAL_FARE\":25.5}");
        assertTrue(AppHost.idleUntil(() -> StaticDeclarations.SDPIMSleepTimer == PERIOD && StaticDeclarations.tripData != null, 5000));
        // The baseline is taken now because the log may already hold power-offs from other runs.
        int powerOffs = powerOffs();

        send(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals("0", BackSeatStatus.pimBatteryCharging);
        assertEquals("Power Disconnected", ShadowToast.getTextOfLatestToast());
        // Timeline: at 999 ms nothing has happened; at 1000 ms the screen locks and the sleep text
        // is spoken; at 2000 ms one power-off is logged with the reason ShutDownTimer.
        advance(PERIOD - 1);
        assertFalse(keyguard.isKeyguardLocked());
        advance(1);
        assertTrue(keyguard.isKeyguardLocked());
        assertTrue(spoken("Device went to sleep mode"));
        assertEquals(powerOffs, powerOffs());
        advance(PERIOD);
        assertEquals(powerOffs + 1, powerOffs());
        assertEquals("ShutDownTimer", AppSharedPreferences.getRestartDeviceReason(activity));
        // Reconnecting ends the cycle, as powerConnectedStopsTheCycle shows, before the app is
        // started again.
        send(Intent.ACTION_POWER_CONNECTED);

        // The trip saved before the power-off is back when the app starts again.
        AppHost.startMainActivity();
        assertEquals("C1001", StaticDeclarations.tripData.getConfirmationNumber());
        assertEquals(25.5, StaticDeclarations.TOTAL_FARE, 0.001);
    }

    @Test
    public void powerConnectedStopsTheCycle() {
        StaticDeclarations.SDPIMSleepTimer = PERIOD;
        shadowOf(StaticDeclarations.devicePolicyManager).setActiveAdmin(StaticDeclarations.componentName);
        int powerOffs = powerOffs();
        send(Intent.ACTION_POWER_DISCONNECTED);
        // Power is connected at 500 ms, halfway to the lock, and that must cancel both pending
        // steps.
        advance(PERIOD / 2);
        send(Intent.ACTION_POWER_CONNECTED);
        assertEquals("1", BackSeatStatus.pimBatteryCharging);
        assertEquals("Power connected", ShadowToast.getTextOfLatestToast());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        // 3000 ms passes both the lock at 1000 and the power-off at 2000 of the cancelled cycle,
        // and neither happens.
        advance(3 * PERIOD);
        assertFalse(keyguard.isKeyguardLocked());
        assertEquals(powerOffs, powerOffs());
    }

    @Test
    public void notAnActiveAdminStillPowersOff() {
        // No setActiveAdmin call here, so the step at 1000 ms only speaks the admin warning, and
        // the power-off still comes at 2000 ms.
        StaticDeclarations.SDPIMSleepTimer = PERIOD;
        int powerOffs = powerOffs();
        send(Intent.ACTION_POWER_DISCONNECTED);
        advance(PERIOD);
        assertTrue(spoken("Device is not active admin"));
        assertFalse(keyguard.isKeyguardLocked());
        assertEquals(powerOffs, powerOffs());
        advance(PERIOD);
        assertEquals(powerOffs + 1, powerOffs());
        send(Intent.ACTION_POWER_CONNECTED);
    }
}
