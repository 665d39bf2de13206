package ralleren.bsd.backseat.icabbi;

import org.json.JSONObject;

import ralleren.bsd.backseat.common.StaticFunctions;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Client of the car's iCabbi link at the ICABBI_ADDRESS setting ("host:port"). MainActivity
 * connects it at start; while it is up, an approved card sale's payment goes to it as one JSON
 * line instead of to the front seat.
 */
public class ICabbi {
    private final String address;
    /**
     * volatile, because the connect thread writes it while other threads read it.
     */
    private volatile Socket socket;

    public ICabbi(String address) {
        this.address = address;
    }

    public boolean isConnectionAlive() {
        // False until connect has finished, and for good if it failed.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /** Connects off the main thread; isConnectionAlive() is true once the link is up. */
    public void connect() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The address must be "host:port". Without a colon this throws, which is
                    // logged, and socket stays null.
                    socket = new Socket(address.split(":")[0], Integer.parseInt(address.split(":")[1]));
                } catch (Exception e) {
                    StaticFunctions.WriteinLogFile("ICabbi", "[Exception in ICabbi:connect] \n[" + e.getLocalizedMessage() + "]\n");
                }
            }
        }).start();
    }

    public void sendPaymentData(final String paymentMethod, final String authCode, final double tip, final double amountPaidWithCard, final String email) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A new thread runs per payment. With no socket this throws and is only
                    // logged, so nothing is sent. Autoflush makes println send the line at once.
                    new PrintWriter(socket.getOutputStream(), true).println(new JSONObject().put("paymentMethod", paymentMethod)
                            .put("authCode", authCode).put("tip", tip).put("amountPaid", amountPaidWithCard).put("email", email));
                } catch (Exception e) {
                    StaticFunctions.WriteinLogFile("ICabbi", "[Exception in ICabbi:sendPaymentData] \n[" + e.getLocalizedMessage() + "]\n");
                }
            }
        }).start();
    }
}
