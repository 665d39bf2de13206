/*
 * Application subclass that applies the saved language to the base context, publishes itself and
 * its context through static fields, and makes sure a Firebase messaging token exists for the
 * installed app version. onCreate sets up the shared preferences, then getOrUpdateFCEM reads the
 * stored token and version and asks getRegistrationId whether they still match. If not,
 * registerFCMInBackground fetches a token off the main thread and saves it with the version,
 * retrying every 15 seconds while none comes back. It also offers a per-name typeface cache and a
 * byte-to-hex helper.
 */
package ralleren.bsd.backseat;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import ralleren.bsd.backseat.classes.ChangeLanguageHelper;
import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.icabbi.Banner_Bluetooth;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

public class Backseat extends Application {
    private static Context context;
    /**
     * Typefaces keyed by asset path, so each font file is normally loaded from assets once and
     * then shared.
     */
    private static final Map<String, Typeface> fonts = new WeakHashMap<>(5);
    public static Banner_Bluetooth bannerBluetooth;
    public static Backseat backseat;
    /**
     * Token held in memory; filled from preferences at startup and replaced whenever a new token
     * is fetched.
     */
    public static String FCM_ID = "";
    public static String SENDER_ID = "";
    public static int currentVersionCode = 0;
    /**
     * Version code stored with the token; it is Integer.MIN_VALUE when nothing is stored, which
     * never equals a real version and so forces a registration.
     */
    public static int registeredVersionCode = 0;

    public static Context getContext(){
        return context;
    }

    protected void attachBaseContext(Context base) {
        // Wraps the base context with the language saved in preferences before the framework uses
        // it, so resources resolve in that language.
        super.attachBaseContext(ChangeLanguageHelper.onAttach(base, AppSharedPreferences.getLanguage(base)));
    }

    /**
     * Synchronized so that two callers missing the same name do not both load it; the first load
     * is stored and returned on later calls.
     */
    public static synchronized Typeface getFont(Context context,String assetFonName) {
        Typeface tf = fonts.get(assetFonName);

        if (tf == null) {
            tf = Typeface.createFromAsset(context.getAssets(), assetFonName);
            fonts.put(assetFonName,tf);
        }
        return tf;
    }

    public static String byteArrayToHexString(byte[] bytes) {
        if(bytes == null)
            return "";

        ByteArrayInputStream readFrom = new ByteArrayInputStream(bytes);

        // Each byte becomes two hex characters, so the capacity is twice the byte count.
        StringBuffer hexString = new StringBuffer(readFrom.available() * 2);

        while (readFrom.available() > 0) {
            // read() returns the byte as 0 to 255, so negative bytes give two digits rather than a
            // sign-extended value; single digits are padded, e.g. {0x0A, 0xFF} gives "0a" and
            // "ff", then "0AFF".
            String hexDigits = Integer.toHexString(readFrom.read());

            if (hexDigits.length() == 1){
                hexString.append("0");
            }
            hexString.append(hexDigits);
        }
        return hexString.toString().toUpperCase();
    }

    @Override
    public void onCreate() {
        try {
            super.onCreate();

            // The static context and instance are set first, because getContext and getInstance
            // return null until then.
            context = getApplicationContext();
            backseat = this;

            // The preferences must exist before getOrUpdateFCEM, which locks on them and reads the
            // token from them.
            if(null == StaticDeclarations.userInfoPrefs)
                StaticDeclarations.userInfoPrefs = getSharedPreferences("CUSTOMER_DATA_PREF", Context.MODE_PRIVATE);

            getOrUpdateFCEM();
        } catch (Exception e) {
            String errorMessage = "[Exception in Backseat:onCreate()] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("Backseat", errorMessage + "\n");
            Log.d("Backseat", errorMessage);
        }
    }

    private void getOrUpdateFCEM(){
        try {
            synchronized (StaticDeclarations.userInfoPrefs) {
                FCM_ID = StaticDeclarations.userInfoPrefs.getString("FCM_REG_ID", "");
                registeredVersionCode = StaticDeclarations.userInfoPrefs.getInt("APP_VERSION_CODE", Integer.MIN_VALUE);
            }

            // An empty result means either no token is stored or the stored version differs from
            // the installed one; both start a fresh registration with the app id resource.
            if (getRegistrationId(this).isEmpty())
                registerFCMInBackground(getResources().getString(R.string.google_app_id));
        } catch (Exception e) {
            String errorMessage = "[Exception in Backseat:getOrUpdateFCEM()] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("Backseat", errorMessage + "\n");
            Log.d("Backseat", errorMessage);
        }
    }

    @Override
    public Context getApplicationContext() {
        return super.getApplicationContext();
    }

    public static Backseat getInstance(){
        // Null until onCreate has run.
        return backseat;
    }

    /** @return Application's version code from the {@code PackageManager}. */
    private static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            String errorMessage = "[Exception in Backseat:onCreate()] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("Backseat", errorMessage + "\n");
            Log.d("Backseat", errorMessage);
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /** Gets the current registration ID for application on FCM service,
     * if there is one. If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID. */
    public  static String getRegistrationId(Context context) {
        try {
            // Also records the installed version, which registerFCMInBackground saves with the
            // token. Example: stored 36, installed 37 gives an empty string and a re-registration;
            // if the version lookup throws, the stored token is returned unchanged.
            currentVersionCode = getAppVersionCode(context);

            if (registeredVersionCode != currentVersionCode) {
                Log.i("FCM", "App version changed.");
                return "";
            }
        } catch (Exception e) {
            String errorMessage = "[Exception in Backseat:getRegistrationId()] \n[" + e.getLocalizedMessage() + "]";

            StaticFunctions.WriteinLogFile("Backseat", errorMessage + "\n");
            Log.d("Backseat", errorMessage);
        }
        return FCM_ID;
    }

    /** Registers the application with FCM servers asynchronously..
     * */
    public static void registerFCMInBackground(String senderId)
    {
        try {
            // Kept in a static field so the retry timer can rerun registration with the same
            // value.
            SENDER_ID = senderId;

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String strMsg = "";
                    try {
                        // Runs on the background thread because the token call may block; a null
                        // result means no token is available yet, which leads to the timed retry.
                        FCM_ID = FirebaseInstanceId.getInstance().getToken();

                        if(FCM_ID != null) {
                            strMsg = "Device registered\nID = " + FCM_ID;
                            // Saving the token together with currentVersionCode lets the next
                            // start detect a version change; apply writes the values
                            // asynchronously.
                            StaticDeclarations.userInfoPrefs.edit()
                                    .putString("FCM_REG_ID", FCM_ID)
                                    .putInt("APP_VERSION_CODE",currentVersionCode)
                                    .apply();
                        }
                        else {
                            // Each retry's Timer ends once it has run, so no idle thread stays.
                            final Timer retryTimer = new Timer();
                            retryTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    retryTimer.cancel();
                                    registerFCMInBackground(SENDER_ID);
                                }
                            }, 15 * 1000);
                        }
                    } catch (Exception e) {
                        strMsg = "Error :" + e.getMessage();
                        String errorMessage = "[Exception in Backseat:registerFCMInBackground()] \n[" + strMsg + "]";
                        StaticFunctions.WriteinLogFile("Backseat", errorMessage + "\n");
                    }
                    return strMsg;
                }
            }.execute();
        } catch (Exception e) {
            String errorMessage = "[Exception in Backseat:registerFCMInBackground()] \n[" + e.getLocalizedMessage() + "]";
            StaticFunctions.WriteinLogFile("Backseat", errorMessage + "\n");
            Log.d("Backseat", errorMessage);
        }
    }
}
