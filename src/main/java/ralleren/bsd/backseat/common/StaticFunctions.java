/*
 * Static helpers used across the app: a log writer, main-thread toasts, device and network
 * queries, text-to-speech and speakerphone control. showToast and both speech entry points post
 * their work to the main looper, so callers on timers, sockets or receivers need no thread
 * handling of their own. The speech engine is created on the first prompt and kept in static
 * fields, and a text that arrives before the engine is ready waits in pendingSpeech.
 */
package ralleren.bsd.backseat.common;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import ralleren.bsd.backseat.Backseat;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StaticFunctions {
    /**
     * Created on first use in speak and then reused for the life of the process.
     */
    private static TextToSpeech textToSpeech;
    /**
     * Set by the engine's init callback; it stays false until that callback reports SUCCESS.
     */
    private static boolean isTextToSpeechReady;
    /**
     * Only one waiting text is kept, and a newer text replaces it.
     */
    private static String pendingSpeech;

    /**
     * Appends a time-stamped line to BackseatLog.txt in the app's files folder and to the
     * system log. Safe from any thread.
     */
    public static synchronized void WriteinLogFile(String tag, String text) {
        // The system log gets the text trimmed, while the file gets it exactly as passed, so
        // callers end each text with "\n" to keep one entry per line.
        Log.d(tag, text.trim());
        try {
            Context context = Backseat.getContext();
            if (context != null) {
                // The file is opened in append mode and closed after each write; without an app
                // context, only the system log receives the line.
                FileWriter writer = new FileWriter(new File(context.getFilesDir(), "BackseatLog.txt"), true);
                writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " [" + tag + "] " + text);
                writer.close();
            }
        } catch (Exception e) {
            Log.d("StaticFunctions", "[Exception in StaticFunctions:WriteinLogFile] [" + e.getLocalizedMessage() + "]");
        }
    }

    /** Shows the toast on the main thread, so timers and receivers may call it too. */
    public static void showToast(final String message, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Toast needs a looper thread, which this posted Runnable provides.
                    Toast.makeText(Backseat.getContext(), message, duration).show();
                } catch (Exception e) {
                    WriteinLogFile("StaticFunctions", "[Exception in StaticFunctions:showToast] \n[" + e.getLocalizedMessage() + "]\n");
                }
            }
        });
    }

    public static String getTimeinHour() {
        // A twelve-hour clock with seconds and an AM/PM marker, e.g. 03:07:09 PM.
        return new SimpleDateFormat("hh:mm:ss a", Locale.US).format(new Date());
    }

    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, networkInfo is null and the result is false; a network that is
        // still connecting also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /** Spoken prompts for every passenger; they queue behind what is being said. */
    public static void normalTextToSpeech(String text) {
        speak(text, TextToSpeech.QUEUE_ADD);
    }

    /** Reads out the control the passenger touched; it interrupts what is being said. */
    public static void accessibilityTextToSpeech(String text) {
        speak(text, TextToSpeech.QUEUE_FLUSH);
    }

    private static void speak(final String text, final int queueMode) {
        // Posting to the main looper keeps every use of the static engine fields on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    WriteinLogFile("TextToSpeech", text + "\n");
                    if (textToSpeech == null) {
                        // The engine binds in the background; the first text is spoken once it is ready.
                        pendingSpeech = text;
                        // Building the engine starts binding; the listener fires later and speaks
                        // the waiting text with QUEUE_FLUSH, whatever queueMode was asked for.
                        textToSpeech = new TextToSpeech(Backseat.getContext(), new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {
                                // If init fails, the flag stays false, so later calls only replace
                                // pendingSpeech.
                                isTextToSpeechReady = status == TextToSpeech.SUCCESS;
                                if (isTextToSpeechReady && pendingSpeech != null) {
                                    textToSpeech.speak(pendingSpeech, TextToSpeech.QUEUE_FLUSH, null, "Backseat");
                                    pendingSpeech = null;
                                }
                            }
                        });
                    } else if (isTextToSpeechReady) {
                        // The language comes from the app-language context's first locale before
                        // each text, so a language change takes effect on the next prompt.
                        textToSpeech.setLanguage(StaticDeclarations.APP_LANGUAGE_CONTEXT.getResources().getConfiguration().getLocales().get(0));
                        textToSpeech.speak(text, queueMode, null, "Backseat");
                    } else {
                        // The engine exists but is not ready yet, so this text replaces any
                        // waiting one.
                        pendingSpeech = text;
                    }
                } catch (Exception e) {
                    WriteinLogFile("StaticFunctions", "[Exception in StaticFunctions:speak] \n[" + e.getLocalizedMessage() + "]\n");
                }
            }
        });
    }

    public static void setLoudSpeaker(boolean isOn) {
        try {
            // On turns on call-style audio with the speakerphone, and off returns to normal mode;
            // a null audioManager throws and is only logged.
            StaticDeclarations.audioManager.setMode(isOn ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
            StaticDeclarations.audioManager.setSpeakerphoneOn(isOn);
        } catch (Exception e) {
            WriteinLogFile("StaticFunctions", "[Exception in StaticFunctions:setLoudSpeaker] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }
}
