/*
 * Runs under Robolectric with a plain Application and checks that the package name and the
 * app_name string load from the app's resources. It then calls NetworkUtils.canReachFreeway on
 * that context: a config with a localhost URL is reachable, and a config built with no URL is not.
 */
package com.valrefen.network.saf.safdatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrefen.network.freeway.FreewayConfig;

import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build's Android wiring: the app's manifest and resources load, and first-commit code runs on a Context. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AndroidWiringTest {

    @Test
    public void freewayReachabilityRunsOnTheAppContext() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("me.torvilix.epos", context.getPackageName());
        assertEquals("ePOS", context.getString(me.torvilix.epos.R.string.app_name));

        // Only the URL is set; the reachability check is given no store or terminal ids.
        FreewayConfig local = FreewayConfig.builder().freewayServiceUrl(new URL("http://localhost:8080/")).build();
        assertTrue(NetworkUtils.canReachFreeway(context, local));
        assertFalse(NetworkUtils.canReachFreeway(context, FreewayConfig.builder().build()));
    }
}
