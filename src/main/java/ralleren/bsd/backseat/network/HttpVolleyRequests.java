/*
 * Sends form requests to the back office with Volley and hands each answer to one listener.
 * postHttp builds the URL from the stored server address and the endpoint that getEndpoint picks
 * for the request code, then queues a StringRequest on a queue that every instance shares. A JSON
 * reply reaches the listener with its key count as the length. A network failure reaches it as a
 * one-key object with length 0, under the same request code. Errors while building the request or
 * parsing the reply are only logged, and the listener then hears nothing.
 */
package ralleren.bsd.backseat.network;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import ralleren.bsd.backseat.common.AppSharedPreferences;
import ralleren.bsd.backseat.common.StaticFunctions;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;

import java.util.Map;

/**
 * Requests to the back office. The request code names the endpoint under the server's base URL
 * (setting SERVER_URL, BuildConfig.SERVER_URL by default); the JSON reply, or the failure, goes to
 * the listener under the same code.
 */
public class HttpVolleyRequests {
    /**
     * Created on the first postHttp from the application context and kept for every later
     * instance, so the static queue holds no screen's context.
     */
    private static RequestQueue requestQueue;
    private final Context context;
    private final CallbackResponseListener callbackResponseListener;

    public HttpVolleyRequests(Context context, CallbackResponseListener callbackResponseListener) {
        this.context = context;
        this.callbackResponseListener = callbackResponseListener;
    }

    /**
     * Maps a request code to its endpoint name; for example, 42 gives "SavePaymentDetails". An
     * unknown code throws, postHttp's outer catch logs it, and no request is queued.
     */
    private static String getEndpoint(int requestCode) {
        switch (requestCode) {
            case 11: return "GetBackSeatDeviceMediaLinks";
            case 33: return "GetPaymentTypeIconLinks";
            case 34: return "UpdateBackSeatMediaViewedStats";
            case 41: return "SendBackOfficeAlert";
            case 42: return "SavePaymentDetails";
            default: throw new IllegalArgumentException("Unknown request code " + requestCode);
        }
    }

    /**
     * Sends the parameters as a form. The progress flag is kept for callers; the back seat's
     * requests run in the background without one.
     */
    public void postHttp(final int requestCode, final Map<String, String> params, boolean isProgressShown, int method) {
        try {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(context.getApplicationContext());
            }
            String url = AppSharedPreferences.getServerUrl(context) + "/" + getEndpoint(requestCode);
            StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject responseObject = new JSONObject(response);
                        // The length passed is the number of top-level keys, so an empty object {}
                        // arrives with length 0, which the listener's contract reads as a failed
                        // connection.
                        callbackResponseListener.callbackResponseReceived(requestCode, responseObject, responseObject.length());
                    } catch (Exception e) {
                        // A reply that is not a JSON object ends here: it is logged, and the
                        // listener is not called for this request.
                        StaticFunctions.WriteinLogFile("HttpVolleyRequests", "[Exception in HttpVolleyRequests:onResponse " + requestCode + "] \n[" + e.getLocalizedMessage() + "]\n");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        StaticFunctions.WriteinLogFile("HttpVolleyRequests", "Request " + requestCode + " failed: " + error + "\n");
                        // Follows the listener's contract: length 0 marks the failure, and the
                        // object carries responseMessage.
                        callbackResponseListener.callbackResponseReceived(requestCode, new JSONObject().put("responseMessage", "Connection Could not be Established."), 0);
                    } catch (Exception e) {
                        StaticFunctions.WriteinLogFile("HttpVolleyRequests", "[Exception in HttpVolleyRequests:onErrorResponse " + requestCode + "] \n[" + e.getLocalizedMessage() + "]\n");
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };
            // With caching off, each request goes to the server and is not answered from Volley's
            // cache.
            request.setShouldCache(false);
            requestQueue.add(request);
        } catch (Exception e) {
            StaticFunctions.WriteinLogFile("HttpVolleyRequests", "[Exception in HttpVolleyRequests:postHttp] \n[" + e.getLocalizedMessage() + "]\n");
        }
    }
}
