/*
 * Checks the app's link to a local front-seat server: adding and removing listeners through the
 * activity's service messenger, and the link's recovery after the server drops the connection.
 * setUp waits up to 10 s for the app to connect, and tearDown stops the server.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import frontseat.FrontSeat;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.interfaces.CallbackResponseListener;

import java.util.ArrayList;
import java.util.List;

/** The link to the front seat: its listeners, and its connection when the front seat goes away. */
@RunWith(RobolectricTestRunner.class)
public class FrontSeatLinkTest {
    private FrontSeat frontSeat;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        frontSeat = FrontSeat.start(0);
        AppHost.setSettings("SERVER_URL", "http://127.0.0.1:9/api", "FRONT_SEAT_ADDRESS", "127.0.0.1:" + frontSeat.getPort());
        activity = AppHost.startMainActivity().get();
        assertTrue(frontSeat.awaitConnection(10000));
    }

    @After
    public void tearDown() {
        frontSeat.stop();
    }

    /**
     * Each message goes through the activity's messenger with a what code and an obj payload; as
     * the test below shows, 200002 adds a listener and 200003 removes one.
     */
    private void toLink(int what, Object obj) throws Exception {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = obj;
        activity.backseatServiceMessenger.send(msg);
        AppHost.idle(100);
    }

    @Test
    public void listenersAreAddedOnceAndRemoved() throws Exception {
        List<String> heard = new ArrayList<>();
        CallbackResponseListener listener = (code, json, length) -> heard.add(code + " " + json.optString("n") + " " + length);
        toLink(200002, listener);
        // The same listener is sent twice, yet it must still get only one callback for each
        // incoming line.
        toLink(200002, listener);
        String line = "{\"MessageType\":2099,\"n\":\"1\"}";
        frontSeat.send(line);
        assertTrue(AppHost.idleUntil(() -> !heard.isEmpty(), 5000));
        AppHost.idle(300);
        // The listener receives the message type, the JSON and the line's length; the extra 300 ms
        // gives a second call time to show up if the listener had been added twice.
        assertEquals(List.of("2099 1 " + line.length()), heard);

        toLink(200003, listener);
        frontSeat.send("{\"MessageType\":2002,\"tip1\":\"18%\"}");
        // tip1 changing shows that this line was handled, so a heard size of one proves the
        // removed listener was not called.
        assertTrue(AppHost.idleUntil(() -> StaticDeclarations.tip1.equals("18%"), 5000));
        assertEquals(1, heard.size());
    }

    @Test
    public void linkReconnectsAndSendsWhatWaited() throws Exception {
        frontSeat.dropConnection();
        AppHost.idle(500);
        // homeScreenStatus makes the app use the link, which reconnects and then sends the waiting
        // type 3006 message.
        activity.homeScreenStatus();
        assertTrue(frontSeat.awaitConnection(10000));
        assertTrue(AppHost.idleUntil(() -> frontSeat.received().stream().anyMatch(m -> m.contains("\"MessageType\":3006")), 5000));

        frontSeat.send("{\"MessageType\":2002,\"tip1\":\"18%\"}");
        assertTrue(AppHost.idleUntil(() -> StaticDeclarations.tip1.equals("18%"), 5000));
    }
}
