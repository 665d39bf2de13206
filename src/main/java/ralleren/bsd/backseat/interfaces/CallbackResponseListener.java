package ralleren.bsd.backseat.interfaces;

import org.json.JSONObject;

/**
 * Receives the answers of the back office (request code) and the messages of the front seat
 * (MessageType). A length of zero or less means the connection failed, and the object then holds
 * "responseMessage".
 */
public interface CallbackResponseListener {
    /**
     * Back office replies pass the object's key count; front-seat messages pass the received
     * line's length.
     */
    void callbackResponseReceived(int callbackResponseCode, JSONObject responseObject, int responseLength);
}
