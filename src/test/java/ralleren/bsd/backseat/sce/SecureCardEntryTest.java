package ralleren.bsd.backseat.sce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alnolix.mpos.sdk.SCEFragment;
import com.alnolix.mpos.sdk.jni.NativeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ralleren.bsd.backseat.AppHost;

import java.util.List;

/** SCEFragment in SceExampleActivity; the page's JavaScript is played through the "Android" bridge. */
@RunWith(RobolectricTestRunner.class)
public class SecureCardEntryTest {

    private static ActivityController<SceExampleActivity> start(int cents) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceExampleActivity.class).putExtra("amount", cents);
        ActivityController<SceExampleActivity> controller = Robolectric.buildActivity(SceExampleActivity.class, intent).setup();
        SCEFragment fragment = controller.get().sceFragment();
        assertTrue(AppHost.idleUntil(() -> shadowOf(fragment.webView).getLastLoadDataWithBaseURL() != null
                || !controller.get().doneCodes.isEmpty(), 5000));
        return controller;
    }

    private static void chargeNow(SceExampleActivity activity, String number, String expiry) {
        SCEFragment.WebAppInterface page = (SCEFragment.WebAppInterface) shadowOf(activity.sceFragment().webView).getJavascriptInterface("Android");
        page.chargeNow("123", "90210", "0", NativeHelper.keyRefIdFor(number, expiry));
    }

    @Test
    public void saleThroughTheBridgeIsApproved() {
        SceExampleActivity activity = start(1250).get();
        assertTrue(shadowOf(activity.sceFragment().webView).getLastLoadDataWithBaseURL().data.contains("$12.50"));
        chargeNow(activity, "4111 1111 1111 1111", "12/30");
        assertTrue(AppHost.idleUntil(() -> !activity.doneCodes.isEmpty(), 5000));
        assertEquals(List.of(0), activity.doneCodes);
        assertEquals("Approved", activity.response.f);
        assertEquals(1250, (int) activity.response.getAuthorizedAmount());
        assertEquals("************1111", activity.response.getRedactedCardNumber());
    }

    @Test
    public void leavingBeforeChargingEndsTheFlowAndAfterChargingAborts() {
        ActivityController<SceExampleActivity> before = start(1250);
        before.pause().stop().destroy();
        assertEquals(List.of(4945), before.get().doneCodes);
        assertNull(before.get().response);

        ActivityController<SceExampleActivity> after = start(1250);
        chargeNow(after.get(), "4111111111111111", "12/30");
        after.pause().stop().destroy();
        AppHost.idle(1000);
        assertEquals(List.of(4946), after.get().doneCodes);
        assertNull(after.get().response);
    }

    @Test
    public void failedPageFetchReachesDoneWithItsCode() {
        SceExampleActivity activity = start(0).get();
        assertEquals(List.of(4001), activity.doneCodes);
        assertNull(shadowOf(activity.sceFragment().webView).getLastLoadDataWithBaseURL());
    }
}
