/*
 * Checks how the theme page fills: from a live CatalogueServer, from the cached catalogue once the
 * server stops, or with neither. Other tests cover screenshot auto-scroll ending on destroy, the
 * toast-and-close path when the description can't be read, ThemeUtils.getThemeByPackage falling
 * back to the cache, and ImageLoader showing only a view's latest request. Host.describe renders a
 * page as text lines that are compared with expected strings.
 */
package com.welrovan.smart.android.theme;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.theme.host.CatalogueServer;
import com.welrovan.smart.android.theme.host.Host;
import com.welrovan.smart.android.theme.utils.ImageLoader;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The theme page opens and fills from the catalogue, from the server or the cache. */
@RunWith(RobolectricTestRunner.class)
public class ThemePageTest {
    /**
     * The title and theme lines that start every page description.
     */
    private static final String HEADER = "title: Welrovan Blue Theme\ntheme: Welrovan Blue\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private CatalogueServer server;

    @Before
    public void noLauncherYet() {
        // Resets the static launcher fields so the tests do not depend on their order.
        ThemeUtils.LAUNCHER_PACKAGE_ = null;
        ThemeUtils.CLASS_NAME = null;
    }

    @After
    public void stopServer() throws Exception {
        // Only some tests start a server; those that stop it early set it to null so it is not
        // stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void opensThisThemeWithRelatedThemesSortedByTagsAndLoadsImages() throws Exception {
        server = CatalogueServer.start(app);
        final ThemeDetailActivity page = Host.open(ThemeDetailActivity.class);

        // Live path: downloads are empty and the theme itself comes first, marked installed. Candy
        // (500+) comes before Sunset (2500+), so the order follows shared tags, not downloads.
        assertEquals(HEADER + "downloads: \nrating: 4.5\nbutton: Apply\n"
                + "tile: Welrovan Blue, 12000+, installed\ntile: Night, 30000+, store\ntile: Ocean, 15000+, store\n"
                + "tile: Forest, 8000+, store\ntile: Candy, 500+, store\ntile: Sunset, 2500+, store\n", Host.describe(page));
        final RecyclerView grid = (RecyclerView) page.findViewById(R.id.recyclerView);
        // Waits for the blurred backdrop, the third grid child's thumbnail and the main image.
        Host.waitFor(() -> ((ImageView) page.findViewById(R.id.image_blur)).getDrawable() != null
                && ((ImageView) grid.getChildAt(2).findViewById(R.id.im_theme_thumb)).getDrawable() != null
                && ((ImageView) page.findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void theScreenshotsScrollByThemselvesUntilThePageIsDestroyed() throws Exception {
        // Built through a controller, with no server, so that destroy can be called later.
        ActivityController<ThemeDetailActivity> controller = Robolectric.buildActivity(ThemeDetailActivity.class).setup();
        final TextView name = (TextView) controller.get().findViewById(R.id.item_theme_name);
        Host.waitFor(() -> name.getText().length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager header = ThemeActionsTest.header(controller.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two more seconds move the header on to item 1.
        assertEquals(1, header.getCurrentItem());

        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After destroy the header stays at 1.
        assertEquals(1, header.getCurrentItem());
    }

    @Test
    public void withoutItsDescriptionThePageToastsAndCloses() throws Exception {
        // LocalThemeManager returns null for a package that is not installed.
        MissingDescription page = Host.open(MissingDescription.class);

        assertEquals("Error Occured", ShadowToast.getTextOfLatestToast());
        assertTrue(page.isFinishing());
    }

    @Test
    public void theCatalogueIsCachedAndReadAgainWithTheServerStopped() throws Exception {
        server = CatalogueServer.start(app);
        Host.open(ThemeDetailActivity.class);
        server.stop();
        server = null;

        // The first open leaves this cache file behind, and the launcher package has been set from
        // the response.
        assertTrue(new File(app.getCacheDir(), ".sense").exists());
        assertEquals("com.welrovan.smart.android.launcher", ThemeUtils.LAUNCHER_PACKAGE_);
        // The cached path leaves out the theme itself and takes its downloads from the catalogue.
        assertEquals(HEADER + "downloads: 12000+\nrating: 4.5\nbutton: Apply\n"
                + "tile: Night, 30000+, store\ntile: Ocean, 15000+, store\ntile: Forest, 8000+, store\n"
                + "tile: Candy, 500+, store\ntile: Sunset, 2500+, store\n", Host.describe(Host.open(ThemeDetailActivity.class)));
    }

    @Test
    public void withNoServerAndNoCacheThePageOpensWithAnEmptyGrid() throws Exception {
        ThemeDetailActivity page = Host.open(ThemeDetailActivity.class);

        // With no server and no cache, the adapter holds a single item and no tiles.
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(Host.describe(page).startsWith(HEADER));
    }

    @Test
    public void getThemeByPackageReadsTheNetworkThenTheCache() throws Exception {
        final List<ThemePojo> found = new ArrayList<>();
        server = CatalogueServer.start(app);
        ThemeUtils.get().getThemeByPackage(app, "com.welrovan.theme.ocean", found::add);
        Host.waitFor(() -> !found.isEmpty());
        server.stop();
        server = null;

        // Answered from the cache with the server stopped; found.get(1) is read with no wait, so
        // this answer arrives before the call returns.
        ThemeUtils.get().getThemeByPackage(app, "com.welrovan.theme.forest", found::add);
        assertEquals("Ocean", found.get(0).getName());
        assertEquals("Forest", found.get(1).getName());
    }

    @Test
    public void aRecycledViewShowsTheImageLastAskedForIt() throws Exception {
        server = CatalogueServer.start(app);
        ImageLoader loader = ImageLoader.getInstance(app);
        // The older image comes over http and the newer one from assets.
        String older = "http://localhost:8765/images/candy.png?recycled", newer = "file:///android_asset/thumb.png";
        final ImageView view = new ImageView(app), other = new ImageView(app);
        // Warms the cache with the newer image through the other view.
        loader.DisplayImage(newer, other);
        Host.waitFor(() -> other.getDrawable() != null);

        // view asks for older, then for newer, which is cached and set at once. When older
        // finishes, view's key no longer matches, so only other shows it.
        loader.DisplayImage(older, view);
        loader.DisplayImage(newer, view);
        loader.DisplayImage(older, other);
        Host.waitFor(() -> pixel(other) == 0xFFE664AA);
        assertEquals(0xFF264678, pixel(view));
    }

    private static int pixel(ImageView view) {
        // Gives 0 while there is no drawable, so waitFor keeps polling.
        return view.getDrawable() == null ? 0 : ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    /**
     * Points at a package that is not installed, so getThemeModel returns null.
     */
    public static class MissingDescription extends ThemeDetailActivity {
        @Override
        protected ThemePojo getThemeModel() {
            return LocalThemeManager.getInstalledThemesByPackage(this, "com.welrovan.theme.missing");
        }
    }
}
