/*
 * Reacts to system broadcasts for boot, shutdown and charger plug or unplug on the device. On boot
 * it reports to the running MainActivity how the device came back on, retrying every 3 seconds
 * until that activity is published in StaticDeclarations.GLOBAL_CONTEXT. Unplugging arms a
 * self-reposting runnable that locks the screen on its first tick and powers the device off on a
 * later one, and plugging in cancels it. The charging flag in BackSeatStatus and the restart
 * reason kept in AppSharedPreferences are shared state: the power-off, shutdown and boot paths
 * write and read the reason in that order.
 */
package ralleren.bsd.backseat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import ralleren.bsd.backseat.Backseat;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.classes.BackSeatStatus;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;

import java.util.Timer;
import java.util.TimerTask;

public class SystemsBroadcastReceiver extends BroadcastReceiver {
    /**
     * Ticks of the power-off runnable seen while unplugged: 1 means lock the screen, 2 or more
     * means power off. Reset when a new timer starts, when charging is seen, and after the
     * power-off command returns.
     */
    private int counter = 0;
    private TimerTask shutDownTimerTask;
    private Timer shutDownScheduler = new Timer();
    /**
     * Pending retry of backOfficeRequest; at most one is kept scheduled, because the previous one
     * is cancelled first.
     */
    private TimerTask backOfficeTimerTask;
    /**
     * Runs the retries on its own background thread, not on the thread that received the
     * broadcast.
     */
    private Timer backOfficeScheduler = new Timer();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null action makes the string switch throw NullPointerException, which the outer
            // catch logs.
            switch (intent.getAction()) {
                case Intent.ACTION_BOOT_COMPLETED:
                // The quick-boot action is handled exactly like a normal boot completion.
                case "android.intent.action.QUICKBOOT_POWERON":
                    try {
                        // Called before DEVICE_BOOTED is set; if the activity is not up yet, it
                        // only schedules a retry.
                        backOfficeRequest(context);
                        StaticDeclarations.DEVICE_BOOTED = true;
                        //Keep log of bootCompleted
                        StaticFunctions.WriteinLogFile("PIM Status", "Boot Completed\n");
                        Log.d(getClass().toString(),"BOOT COMPLETE RECEIVED IN BACKSEAT");
                    } catch (Exception e) {
                        String errorData = "[Exception in SystemsBroadcastReceiver:ACTION_BOOT_COMPLETED] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", errorData + "\n");
                    }
                    break;

                case Intent.ACTION_SHUTDOWN:
                    try {
                        AppSharedPreferences.setLastReceivedDataUsage(context, 0);
                        AppSharedPreferences.setLastSentDataUsage(context, 0);

                        // A reason already written by the power-off timer or by a back-office
                        // restart is kept so the boot path can report it. For example,
                        // "ShutDownTimer" survives here, and on the next boot it matches neither
                        // boot-path test, so the alert reads "Device Powered ON at <time>".
                        if (!AppSharedPreferences.getRestartDeviceReason(context).equals("ShutDownTimer") &&
                                !AppSharedPreferences.getRestartDeviceReason(context).equals("Back-Office") &&
                                BackSeatStatus.pimBatteryCharging.equalsIgnoreCase(String.valueOf(1))) {
                            StaticFunctions.WriteinLogFile("PIM Status", "Shutting down by Power-Button\n");
                            // The stored text contains "Device Powered OFF", which
                            // backOfficeRequest matches with contains() to send the "...and
                            // Powered ON (...) by Power-Button" alert.
                            AppSharedPreferences.setRestartDeviceReason(context,"Device Powered OFF ("+StaticFunctions.getTimeinHour()+")");
                       }
                    } catch (Exception e) {
                        String errorData = "[Exception in SystemsBroadcastReceiver:ACTION_SHUTDOWN] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", errorData + "\n");
                    }
                    break;

                case Intent.ACTION_POWER_CONNECTED:
                    try {
                        // The flag is a string, "1" for charging and "0" for not; readers compare
                        // it with equalsIgnoreCase.
                        BackSeatStatus.pimBatteryCharging = String.valueOf(1);
                        StaticFunctions.WriteinLogFile("PIM Status", "Power Connected\n");
                        if (StaticDeclarations.GLOBAL_CONTEXT != null) {
                            // Lifts the keyguard that the power-off runnable's lockNow may have
                            // put up.
                            StaticDeclarations.GLOBAL_CONTEXT.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                        }
                        StaticFunctions.showToast("Power connected", Toast.LENGTH_LONG);
                        if (StaticDeclarations.powerOFFHandler != null && StaticDeclarations.powerOFFRunnable != null) { // if pim is connected to charger
                            // Removing the pending post ends the runnable's repost chain, so no
                            // lock or power-off follows once the charger is back.
                            StaticDeclarations.powerOFFHandler.removeCallbacks(StaticDeclarations.powerOFFRunnable);
                        }
                    } catch (Exception e) {
                        String errorData = "[Exception in SystemsBroadcastReceiver:ACTION_POWER_CONNECTED] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", errorData + "\n");
                    }
                    break;

                case Intent.ACTION_POWER_DISCONNECTED:
                    //When the battery power is disconnected
                    try {
                        BackSeatStatus.pimBatteryCharging = String.valueOf(0);
                        StaticFunctions.WriteinLogFile("PIM Status", "Power Disconnected\n");
                        StaticFunctions.showToast("Power Disconnected", Toast.LENGTH_LONG);
                        // Starts counting from zero again; the first check runs after
                        // StaticDeclarations.SDPIMSleepTimer milliseconds.
                        devicePowerOFFTimer();
                    } catch (Exception e) {
                        String errorData = "[Exception in SystemsBroadcastReceiver:ACTION_POWER_DISCONNECTED] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", errorData + "\n");
                    }
                    break;
            }
        } catch (Exception e) {
            String errorData = "[Exception in SystemsBroadcastReceiver] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", errorData + "\n");
        }
    }

    /**
     * Builds the boot alert from the stored restart reason, then clears it. Once retries start it
     * also runs on the Timer thread.
     */
    private void backOfficeRequest(final Context context) {
        try {
            if (StaticDeclarations.GLOBAL_CONTEXT != null) {
                // The reason is trimmed first, so stray whitespace around "Back-Office" still
                // matches.
                if(AppSharedPreferences.getRestartDeviceReason(context).trim().equals("Back-Office")) {
                    ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).sendBackOfficeAlert("Device restarted by " + AppSharedPreferences.getRestartDeviceReason(context)+" at "+StaticFunctions.getTimeinHour());
                }else if(AppSharedPreferences.getRestartDeviceReason(context).trim().contains("Device Powered OFF")){
                    ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).sendBackOfficeAlert(AppSharedPreferences.getRestartDeviceReason(context)+ " and Powered ON ("+StaticFunctions.getTimeinHour()+") by Power-Button");
                }else{
                    ((MainActivity) StaticDeclarations.GLOBAL_CONTEXT).sendBackOfficeAlert("Device Powered ON at "+StaticFunctions.getTimeinHour());
                }
                // Clearing the reason means the next boot without a new one falls to the plain
                // "Device Powered ON" branch.
                AppSharedPreferences.setRestartDeviceReason(context, "");
            } else {
                //If Application was not started..
                // then this method will be called again after 3 seconds
                if (backOfficeTimerTask != null) {
                    // Cancelling and purging the old task keeps only one retry queued when this is
                    // reached more than once.
                    backOfficeTimerTask.cancel();
                    backOfficeScheduler.purge();
                }

                backOfficeTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Calls itself again. This repeats with no retry limit until
                        // GLOBAL_CONTEXT becomes non-null or an exception is logged.
                        backOfficeRequest(context);
                    }
                };
                // Delay in milliseconds before the next attempt.
                backOfficeScheduler.schedule(backOfficeTimerTask, 3000);
            }
        } catch (Exception e) {
            String errorData = "[Exception in SystemsBroadcastReceiver:backOfficeRequest] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", errorData + "\n");
        }
    }

    /**
     * Replaces the shared powerOFFRunnable and posts it. Each run reposts itself, so it acts as a
     * repeating timer until a power-connect removes it.
     */
    public void devicePowerOFFTimer() {
        try {
            if (StaticDeclarations.powerOFFHandler == null) {//handler for shutdown the pim
                // A Handler built with no arguments binds to the calling thread's Looper. From
                // onReceive that is the main thread, so the runnable and its blocking waitFor run
                // there.
                StaticDeclarations.powerOFFHandler = new Handler();
            }
            counter = 0;
            // Example with SDPIMSleepTimer = T: unplug at 0; at T the counter becomes 1 and the
            // screen locks; at 2T it becomes 2 and the device powers off.
            StaticDeclarations.powerOFFRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (BackSeatStatus.pimBatteryCharging.equalsIgnoreCase(String.valueOf(0))) { //Device not plugged in Direct source
                            if (StaticDeclarations.devicePolicyManager != null &&
                                    StaticDeclarations.componentName != null) {
                                counter++;
                                // lockNow needs this app to be an active device admin. Otherwise
                                // only a spoken and logged notice is given, but the counter still
                                // advances.
                                if (counter == 1) {//Initially Going to sleep mode
                                    if (StaticDeclarations.devicePolicyManager.isAdminActive(StaticDeclarations.componentName) && StaticDeclarations.GLOBAL_CONTEXT != null) {
                                        StaticFunctions.normalTextToSpeech("Device went to sleep mode");
                                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", "Device went to sleep mode\n");
                                        // Trip data is saved before locking so it is kept if the
                                        // device later powers off.
                                        AppSharedPreferences.saveTripData(Backseat.getContext(),StaticDeclarations.tripData,"SystemsBroadcastReceiver:devicePowerOFFTimer Sleep Call: "+StaticDeclarations.fragmentInView);
                                        StaticDeclarations.devicePolicyManager.lockNow();
                                    } else {
                                        StaticFunctions.normalTextToSpeech("Device is not active admin");
                                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", "Device is not active admin\n");
                                    }
                                } else if (counter >= 2) {//Power off the Device
                                    try {
                                        //Reset received and sent Data usage.
                                        AppSharedPreferences.setLastReceivedDataUsage(
                                                StaticDeclarations.GLOBAL_CONTEXT, 0);
                                        // These resets use GLOBAL_CONTEXT, while the reason and
                                        // trip data below use Backseat.getContext().
                                        AppSharedPreferences.setLastSentDataUsage(
                                                StaticDeclarations.GLOBAL_CONTEXT, 0);

                                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", "Shutting down on Timer Based\n");
                                        // Written before the command so the ACTION_SHUTDOWN branch
                                        // leaves it alone and the next boot reports it.
                                        AppSharedPreferences.setRestartDeviceReason(Backseat.getContext(),"ShutDownTimer");
                                        AppSharedPreferences.saveTripData(Backseat.getContext(),StaticDeclarations.tripData,"SystemsBroadcastReceiver:devicePowerOFFTimer Reboot Call: "+StaticDeclarations.fragmentInView);
                                        // If exec throws, the counter stays at 2 or more, so the
                                        // next tick tries powering off again.
                                        try {
                                            //"reboot -p" powers the device off
                                            Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot -p"}).waitFor();
                                            // Reached only if the command returns instead of the
                                            // device going down.
                                            counter = 0;
                                        } catch (Exception e) {
                                            String errorData = "[Exception in SystemsBroadcastReceiver:devicePowerOFFTimer Rebooting] \n[" + e.getLocalizedMessage() + "]";
                                            StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", errorData + "\n");
                                        }
                                    } catch (Exception e) {
                                        String errorData = "[Exception in SystemsBroadcastReceiver:devicePowerOFFTimer:shutdown] \n[" + e.getLocalizedMessage() + "]";
                                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", errorData + "\n");
                                    }
                                }
                            } else {
                                StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", "Policy Manager or componentName is null\n");
                            }
                        } else {
                            // Seeing the device charging restarts the sequence, so a later unplug
                            // begins again at the lock stage.
                            counter = 0;
                            StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", "Battery Charging..\n");
                        }
                        // Reposted whatever branch ran, which keeps the loop alive. An exception
                        // thrown before this line ends the chain, because the catch does not
                        // repost.
                        StaticDeclarations.powerOFFHandler.postDelayed(StaticDeclarations.powerOFFRunnable, StaticDeclarations.SDPIMSleepTimer);
                    } catch (Exception e) {
                        String errorData = "[Exception in SystemsBroadcastReceiver:devicePowerOFFTimer] \n[" + e.getLocalizedMessage() + "]";
                        StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", errorData + "\n");
                    }
                }
            };
            // The first tick waits the full sleep interval; nothing runs immediately on
            // disconnect.
            StaticDeclarations.powerOFFHandler.postDelayed(StaticDeclarations.powerOFFRunnable, StaticDeclarations.SDPIMSleepTimer);
        } catch (Exception e) {
            String error = "[Exception in SystemsBroadcastReceiver:devicePowerOFFTimer] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("SystemsBroadcastReceiver", error + "\n");
        }
    }

}
