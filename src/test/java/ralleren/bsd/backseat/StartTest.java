/*
 * Starts the main activity against a back office made for this test and checks that the app
 * instance exists, the home fragment is in view and resumed, and the service messenger is set.
 */
package ralleren.bsd.backseat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backoffice.BackOffice;
import ralleren.bsd.backseat.activities.MainActivity;
import ralleren.bsd.backseat.common.StaticDeclarations;
import ralleren.bsd.backseat.fragments.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsOnTheHomeScreen() throws Exception {
        BackOffice backOffice = BackOffice.start(0);
        // The finally block stops the back office even when an assertion fails.
        try {
            AppHost.setSettings("SERVER_URL", backOffice.getBaseUrl());
            MainActivity activity = AppHost.startMainActivity().get();
            assertNotNull(Backseat.getInstance());
            assertEquals(HomeFragment.TAG, StaticDeclarations.fragmentInView);
            assertTrue(activity.homeFragment.isResumed());
            assertNotNull(activity.backseatServiceMessenger);
        } finally {
            backOffice.stop();
        }
    }
}
