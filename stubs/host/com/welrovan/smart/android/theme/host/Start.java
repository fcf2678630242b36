// The start: runs the app's start activity under Robolectric, the host, against the catalogue stand-in
// and the launcher stand-in (-Dlauncher=none starts without it), and prints what the page shows; then
// opens it again with the stand-in stopped, from the cache.
package com.welrovan.smart.android.theme.host;

import android.app.Application;

import com.welrovan.smart.android.theme.ThemeDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (!"none".equals(System.getProperty("launcher"))) {
            LauncherStandIn.install(app, "com.welrovan.theme.night");
        }
        CatalogueServer server = CatalogueServer.start(app);
        try {
            System.out.println("== the page, from the catalogue server\n" + Host.describe(Host.open(ThemeDetailActivity.class)));
        } finally {
            server.stop();
        }
        System.out.println("== the page again, from the cache\n" + Host.describe(Host.open(ThemeDetailActivity.class)));
    }
}
