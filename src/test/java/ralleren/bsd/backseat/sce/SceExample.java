package ralleren.bsd.backseat.sce;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alnolix.mpos.sdk.SCEFragment;
import com.alnolix.mpos.sdk.jni.NativeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ralleren.bsd.backseat.AppHost;

/**
 * Runs SceExampleActivity (README: mvn -q test -Dtest=SceExample -Dsce.amount=1250
 * [-Dsce.card=number,MM/YY]). Robolectric runs no JavaScript, so the passenger's typing is played
 * by calling the bridge the fragment registered as "Android", as the page's form would.
 */
@RunWith(RobolectricTestRunner.class)
public class SceExample {
    @Test
    public void run() {
        int cents = Integer.parseInt(System.getProperty("sce.amount", "1250"));
        String[] card = System.getProperty("sce.card", "4111111111111111,12/30").split(",");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SceExampleActivity.class).putExtra("amount", cents);
        SceExampleActivity activity = Robolectric.buildActivity(SceExampleActivity.class, intent).setup().get();
        SCEFragment fragment = activity.sceFragment();
        shadowOf(fragment.webView).performSuccessfulPageLoadClientCallbacks();
        AppHost.idleUntil(() -> fragment.mPageLoaded || !activity.doneCodes.isEmpty(), 5000);
        if (!fragment.mPageLoaded) return;
        System.out.println("[sce] page loaded for " + cents + " cents; the passenger types " + card[0] + " " + card[1]);
        SCEFragment.WebAppInterface page = (SCEFragment.WebAppInterface) shadowOf(fragment.webView).getJavascriptInterface("Android");
        page.chargeNow("123", "90210", "0", NativeHelper.keyRefIdFor(card[0], card[1]));
        AppHost.idleUntil(() -> !activity.doneCodes.isEmpty(), 5000);
    }
}
