/*
 * Reads and writes named values in one private SharedPreferences file, and each getter returns a
 * fixed default when its key was never written. Most values are written with apply, which returns
 * at once and saves in the background. The restart reason and the saved trip use commit, which
 * writes before returning. saveTripData bundles the current TripData with the fare totals from
 * StaticDeclarations into one JSON string under SAVED_TRIP, and getSavedTrip parses it back, or
 * gives null.
 */
package ralleren.bsd.backseat.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.roam.roamreaderunifiedapi.data.Device;

import org.json.JSONObject;

import ralleren.bsd.backseat.BuildConfig;
import ralleren.bsd.backseat.classes.TripData;

/**
 * The app's saved values and the car's settings, all in the "CUSTOMER_DATA_PREF" preferences that
 * Backseat opens. Settings: SERVER_URL (back office), FRONT_SEAT_ADDRESS (host:port of the front
 * seat), ICABBI_ADDRESS (host:port of the car's iCabbi link; empty: none), SWIPER_TYPE ("Ingenico"
 * or "PCL"), SWIPER_DEVICE_NAME (the paired card reader), INGENICO_USER and INGENICO_PASSWORD (the
 * payment SDK's login).
 */
public class AppSharedPreferences {

    /**
     * Every accessor goes through here, so all keys share the one file; MODE_PRIVATE limits it to
     * this app.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("CUSTOMER_DATA_PREF", Context.MODE_PRIVATE);
    }

    public static String getLanguage(Context context) {
        return getPreferences(context).getString("LANGUAGE", "en");
    }

    public static void setLanguage(Context context, String language) {
        getPreferences(context).edit().putString("LANGUAGE", language).apply();
    }

    /**
     * Falls back to the server URL built into the app when no SERVER_URL has been stored.
     */
    public static String getServerUrl(Context context) {
        return getPreferences(context).getString("SERVER_URL", BuildConfig.SERVER_URL);
    }

    public static String getFrontSeatAddress(Context context) {
        return getPreferences(context).getString("FRONT_SEAT_ADDRESS", "");
    }

    public static String getICabbiAddress(Context context) {
        return getPreferences(context).getString("ICABBI_ADDRESS", "");
    }

    /**
     * With nothing stored, the Ingenico reader is assumed.
     */
    public static String getSwiperType(Context context) {
        return getPreferences(context).getString("SWIPER_TYPE", "Ingenico");
    }

    public static String getIngenicoUser(Context context) {
        return getPreferences(context).getString("INGENICO_USER", "");
    }

    public static String getIngenicoPassword(Context context) {
        return getPreferences(context).getString("INGENICO_PASSWORD", "");
    }

    public static void setLastReceivedDataUsage(Context context, long bytes) {
        getPreferences(context).edit().putLong("LAST_RECEIVED_DATA_USAGE", bytes).apply();
    }

    public static void setLastSentDataUsage(Context context, long bytes) {
        getPreferences(context).edit().putLong("LAST_SENT_DATA_USAGE", bytes).apply();
    }

    public static String getRestartDeviceReason(Context context) {
        return getPreferences(context).getString("RESTART_DEVICE_REASON", "");
    }

    public static void setRestartDeviceReason(Context context, String reason) {
        // commit writes synchronously, so the reason is on disk before a restart that may follow.
        getPreferences(context).edit().putString("RESTART_DEVICE_REASON", reason).commit();
    }

    /**
     * Only the name is stored, so the rebuilt Device carries just that name; an empty or missing
     * name gives null, meaning no reader is paired.
     */
    public static Device getSwiperBluetoothDeviceInfo(Context context) {
        String name = getPreferences(context).getString("SWIPER_DEVICE_NAME", "");
        return name.isEmpty() ? null : new Device(name);
    }

    public static void setSwiperBluetoothDeviceInfo(Context context, Device device) {
        // Replaces any earlier paired reader; device must not be null, since its name is read.
        getPreferences(context).edit().putString("SWIPER_DEVICE_NAME", device.getName()).apply();
    }

    /**
     * Defaults to true, so a device that never started a download counts as complete.
     */
    public static boolean isCompleteVideoDownloaded(Context context) {
        return getPreferences(context).getBoolean("VIDEO_DOWNLOAD_COMPLETE", true);
    }

    public static void setVideoDownloadingProgress(Context context, boolean isComplete) {
        getPreferences(context).edit().putBoolean("VIDEO_DOWNLOAD_COMPLETE", isComplete).apply();
    }

    /**
     * Keeps the trip and its fare so that they survive a power-off; MainActivity reads them back
     * at start. Committed at once, since the device may go down right after.
     */
    public static void saveTripData(Context context, TripData tripData, String callerTag) {
        try {
            // When tripData is null, org.json's put removes the key, so the saved object has no
            // "tripData" entry and readers must check for it.
            JSONObject savedTrip = new JSONObject()
                    .put("tripData", tripData == null ? null : tripData.toJSON())
                    .put("TOTAL_FARE", StaticDeclarations.TOTAL_FARE).put("DUE_AMOUNT", StaticDeclarations.DUE_AMOUNT)
                    .put("PAID_AMOUNT", StaticDeclarations.PAID_AMOUNT).put("TIP", StaticDeclarations.TIP)
                    .put("DISCOUNT", StaticDeclarations.DISCOUNT).put("FARE_UPDATE", StaticDeclarations.FARE_UPDATE);
            getPreferences(context).edit().putString("SAVED_TRIP", savedTrip.toString()).commit();
            StaticFunctions.WriteinLogFile("AppSharedPreferences", "Trip saved by " + callerTag + "\n");
        } catch (Exception e) {
            // A failure is only logged, and any earlier SAVED_TRIP stays in place.
            StaticFunctions.WriteinLogFile("AppSharedPreferences", "[Exception in AppSharedPreferences:saveTripData] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    /** The saved trip and fare, or null when none was saved. */
    public static JSONObject getSavedTrip(Context context) {
        try {
            String savedTrip = getPreferences(context).getString("SAVED_TRIP", "");
            // An empty string is the never-saved case; text that is not valid JSON throws and
            // becomes null through the catch.
            return savedTrip.isEmpty() ? null : new JSONObject(savedTrip);
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("AppSharedPreferences", "[Exception in AppSharedPreferences:getSavedTrip] \n[" + e.getLocalizedMessage() + "]\n");
            return null;
        }
    }
}
