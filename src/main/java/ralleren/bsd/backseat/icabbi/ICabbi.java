package ralleren.bsd.backseat.icabbi;

import org.json.JSONObject;

import ralleren.bsd.backseat.common.StaticFunctions;

import java.io.PrintWriter;
import java.net.Socket;

/**
 * Client of the ITC driver information module (DIM) at AppConstants.ITC_DIM_ADDRESS
 * ("host:port"): the card payment goes to it as one JSON line.
 */
public class ICabbi {
    private final String address;
    private Socket socket;

    public ICabbi(String address) {
        this.address = address;
    }

    public boolean isConnectionAlive() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void sendPaymentData(final String paymentMethod, final String authCode, final double tip, final double amountPaidWithCard, final String email) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isConnectionAlive()) {
                        socket = new Socket(address.split(":")[0], Integer.parseInt(address.split(":")[1]));
                    }
                    new PrintWriter(socket.getOutputStream(), true).println(new JSONObject().put("paymentMethod", paymentMethod)
                            .put("authCode", authCode).put("tip", tip).put("amountPaid", amountPaidWithCard).put("email", email));
                } catch (Exception e) {
                    StaticFunctions.WriteinLogFile("ICabbi", "[Exception in ICabbi:sendPaymentData] \n[" + e.getLocalizedMessage() + "]\n");
                }
            }
        }).start();
    }
}
