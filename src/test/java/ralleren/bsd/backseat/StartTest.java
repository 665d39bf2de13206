package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsOnTheHomeScreen() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity activity = AppHost.startMainActivity().get();
        assertTrue(Backseat.getInstance() != null);
        assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
        assertTrue(activity.homeFragment.isResumed());
        assertTrue(activity.backseatServiceMessenger != null);
    }
}
