/*
 * Keeps a TCP link to the front seat and relays JSON lines between it and listeners in the same
 * process. The FrontSeatLink thread loops in keepConnected: it connects, flushes the lines queued
 * while offline, reads lines until the stream ends, then pauses and tries again. Each line read
 * goes to receivedFromFrontSeat, which parses it on that thread and posts its delivery to the main
 * thread. Outgoing strings from the Messenger pass through a single sender thread. The
 * pendingMessages lock guards the writer, the socket swap and the offline queue, so a send never
 * interleaves with a reconnect's flush.
 */
package ralleren.bsd.backseat.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.json.JSONObject;

import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link to the front seat (the driver's device). Screens reach it in process through the
 * Messenger it binds: 200002 adds the CallbackResponseListener in msg.obj, 200003 removes it, and
 * any other message is a JSON string for the front seat. The front seat is reached by TCP at the
 * setting FRONT_SEAT_ADDRESS ("host:port"), one JSON object per line each way; each line that
 * comes back goes to the listeners under its MessageType. The link connects again whenever the
 * front seat goes away.
 */
public class BackseatService extends Service {
    /**
     * Milliseconds slept after every pass of keepConnected, whether the address was empty, the
     * connect failed or the link dropped.
     */
    private static final long RECONNECT_DELAY = 3000;
    /**
     * Used only on the main thread, by the Messenger handler and the posted deliveries, so it has
     * no lock.
     */
    private final ArrayList<CallbackResponseListener> callbackListeners = new ArrayList<>();
    /**
     * Lines written while there is no writer, sent in order at the next connect; this list is also
     * the lock for the writer and the socket.
     */
    private final ArrayList<String> pendingMessages = new ArrayList<>();
    /**
     * Deliveries that found no listener; main thread only, replayed when a listener registers.
     */
    private final ArrayList<Runnable> undeliveredMessages = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread keeps outgoing lines in the order the Messenger got them and keeps socket
     * writes off the main thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Shared between the link thread and the main thread; isFrontSeatAway only stops the failure
     * log from repeating at every retry.
     */
    private volatile boolean isRunning, isFrontSeatAway;
    private volatile Socket frontSeatSocket;
    private PrintWriter frontSeatWriter;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200002:
                    // A listener registered twice is kept once, so it is not called twice for one
                    // message.
                    if (!callbackListeners.contains(msg.obj)) {
                        callbackListeners.add((CallbackResponseListener) msg.obj);
                    }
                    // What the front seat sent before anyone listened goes to the first listener.
                    for (Runnable delivery : undeliveredMessages) {
                        delivery.run();
                    }
                    // Each replayed runnable now sees a non-empty listener list, so it does not
                    // add itself again before the list is cleared.
                    undeliveredMessages.clear();
                    break;
                case 200003:
                    callbackListeners.remove(msg.obj);
                    break;
                default:
                    // Any other what value is an outgoing line, and msg.obj must be the String to
                    // send.
                    sendToFrontSeat((String) msg.obj);
            }
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the thread starts, so keepConnected's loop does not exit at once.
        isRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                keepConnected();
            }
        }, "FrontSeatLink").start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // Clearing the flag stops the loop at its next check, and closing the socket makes a
        // blocking readLine throw, so the thread reaches that check.
        isRunning = false;
        closeConnection();
        // shutdown still runs sends already queued; one that runs after closeConnection finds no
        // writer and lands in pendingMessages.
        sender.shutdown();
        super.onDestroy();
    }

    private void keepConnected() {
        while (isRunning) {
            // Read on every pass, so a changed address takes effect at the next reconnect; an
            // empty one only leads to the sleep.
            String address = AppSharedPreferences.getFrontSeatAddress(this);
            if (!address.isEmpty()) {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(address.substring(0, address.lastIndexOf(':')), Integer.parseInt(address.substring(address.lastIndexOf(':') + 1))), 5000);
                    synchronized (pendingMessages) {
                        isFrontSeatAway = false;
                        frontSeatSocket = socket;
                        // Auto-flush sends each println at once.
                        frontSeatWriter = new PrintWriter(new java.io.OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
                        StaticFunctions.WriteinLogFile("BackseatService", "Front seat connected at " + address + "\n");
                        // Messages written while the front seat was away go out first.
                        for (String pendingMessage : pendingMessages) {
                            frontSeatWriter.println(pendingMessage);
                        }
                        pendingMessages.clear();
                    }
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    // Blocks until a line arrives; null means the front seat closed the stream.
                    while ((line = reader.readLine()) != null) {
                        receivedFromFrontSeat(line);
                    }
                } catch (Exception e) {
                    // Logged once each time the front seat goes away, not at every retry.
                    if (frontSeatSocket != null || !isFrontSeatAway) {
                        StaticFunctions.WriteinLogFile("BackseatService", "[Exception in BackseatService:keepConnected] \n[" + e.getLocalizedMessage() + "]\n");
                    }
                }
                // Reached both after a failed connect and after the stream ends, so every
                // disconnect clears the writer and later sends queue up.
                isFrontSeatAway = true;
                closeConnection();
            }
            try {
                Thread.sleep(RECONNECT_DELAY);
            } catch (InterruptedException e) {
                // An interrupt ends the link thread for good.
                return;
            }
        }
    }

    private void closeConnection() {
        // Held so a send cannot use the writer while it is being cleared.
        synchronized (pendingMessages) {
            try {
                if (frontSeatSocket != null) frontSeatSocket.close();
            } catch (Exception e) {
                StaticFunctions.WriteinLogFile("BackseatService", "[Exception in BackseatService:closeConnection] \n[" + e.getLocalizedMessage() + "]\n");
            }
            frontSeatSocket = null;
            frontSeatWriter = null;
        }
    }

    private void receivedFromFrontSeat(final String line) {
        try {
            // Blank lines are dropped; a line that is not JSON throws and is only logged.
            if (line.trim().isEmpty()) return;
            final JSONObject message = new JSONObject(line);
            // A line without MessageType is delivered under 0.
            final int messageType = message.optInt("MessageType");
            StaticFunctions.WriteinLogFile("BackseatService", "From front seat: " + line + "\n");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callbackListeners.isEmpty()) {
                        // With no listener, the runnable keeps itself for replay; the loop below
                        // then runs over an empty copy.
                        undeliveredMessages.add(this);
                    }
                    for (CallbackResponseListener listener : new ArrayList<>(callbackListeners)) {
                        // The length is the raw line's character count, which is above zero
                        // because blank lines were dropped, so listeners never read these as
                        // failures.
                        listener.callbackResponseReceived(messageType, message, line.length());
                    }
                }
            });
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("BackseatService", "[Exception in BackseatService:receivedFromFrontSeat] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }

    private void sendToFrontSeat(final String message) {
        sender.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (pendingMessages) {
                    StaticFunctions.WriteinLogFile("BackseatService", "To front seat: " + message + "\n");
                    // A null writer means no link; the line waits for the next connect, which
                    // sends it before anything newer.
                    if (frontSeatWriter != null) {
                        frontSeatWriter.println(message);
                    } else {
                        pendingMessages.add(message);
                    }
                }
            }
        });
    }
}
