/*
 * Drives the theme page's actions through clicks on real views and checks each one. It covers the
 * main button (Apply, Update, Download now, or an install dialog when the launcher is unknown),
 * the more-menu with delete, rate and share, the info dialog, the full-screen screenshot view with
 * Back, and the related tiles. Each test starts CatalogueServer and clears ThemeUtils' static
 * launcher fields, so the launcher becomes known only after a page loads the catalogue. Helpers
 * tap a view, idle the main looper and return the next started intent.
 */
package com.welrovan.smart.android.theme;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.welrovan.smart.android.theme.host.CatalogueServer;
import com.welrovan.smart.android.theme.host.Host;
import com.welrovan.smart.android.theme.host.LauncherStandIn;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The button, the menu, the info dialog, the full view and Back, the related tiles. */
@RunWith(RobolectricTestRunner.class)
public class ThemeActionsTest {
    /**
     * THEME is the package that ThemeDetailActivity describes, LAUNCHER is the package the
     * catalogue names as the launcher, and STORE is the prefix of every store intent's data.
     */
    private static final String THEME = "com.welrovan.smart.android.theme";
    private static final String LAUNCHER = "com.welrovan.smart.android.launcher";
    private static final String STORE = "market://details?id=";

    private final Application app = RuntimeEnvironment.getApplication();
    private CatalogueServer server;

    @Before
    public void startCatalogue() throws Exception {
        // Static fields would otherwise carry the launcher from one test into the next.
        ThemeUtils.LAUNCHER_PACKAGE_ = null;
        ThemeUtils.CLASS_NAME = null;
        server = CatalogueServer.start(app);
    }

    @After
    public void stopCatalogue() throws Exception {
        server.stop();
    }

    @Test
    public void applySendsTheThemeToTheLauncherAndClosesThePage() throws Exception {
        LauncherStandIn.install(app, THEME);
        Activity page = Host.open(ThemeDetailActivity.class);

        Intent apply = click(page, page.findViewById(R.id.item_btn), "Apply");
        // Apply targets the launcher's ApplyThemeActivity explicitly, passes the theme's package
        // in the "package" extra and finishes the page.
        assertEquals(new ComponentName(LAUNCHER, LAUNCHER + ".ApplyThemeActivity"), apply.getComponent());
        assertEquals(THEME, apply.getStringExtra("package"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void anOlderInstalledVersionIsUpdatedFromTheStore() throws Exception {
        LauncherStandIn.install(app, THEME);
        // A versionCode of 0 makes the installed package older, so the button reads Update and
        // opens THEME's store page.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(THEME).versionCode = 0;
        Activity page = Host.open(ThemeDetailActivity.class);

        assertEquals(STORE + THEME, click(page, page.findViewById(R.id.item_btn), "Update").getDataString());
    }

    @Test
    public void aThemeNotInstalledIsDownloadedFromTheStoreAndCannotBeDeleted() throws Exception {
        LauncherStandIn.install(app, THEME);
        // CatalogueTheme shows a theme that is not installed; its store page is the ocean
        // package's.
        Activity page = Host.open(CatalogueTheme.class);

        assertEquals(STORE + "com.welrovan.theme.ocean",
                click(page, page.findViewById(R.id.item_btn), "Download now").getDataString());
        tap(page.findViewById(R.id.btn_more));
        // A theme that is not installed gets only rate and share, with no delete.
        assertEquals(2, menuItems(page).size());
    }

    @Test
    public void withoutTheLauncherTheInstallDialogNamesItAndOpensItsStorePage() throws Exception {
        // The first open loads the catalogue from the server; no launcher is installed in this
        // test.
        Host.open(ThemeDetailActivity.class);
        // The second page reads the launcher entry from the cache.
        Activity page = Host.open(ThemeDetailActivity.class);
        // With checking on, Robolectric throws for intents that no activity resolves; it is turned
        // off again before Install so the store intent can start.
        shadowOf(app).checkActivities(true);

        tap(page.findViewById(R.id.item_btn));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Welrovan Launcher is needed to apply this theme.",
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // The dialog's promo image must have loaded.
        assertNotNull(((ImageView) dialog.findViewById(R.id.image_promo)).getDrawable());
        tap(dialog.findViewById(R.id.dialog_negative));
        // The negative button only dismisses the dialog and starts nothing.
        assertFalse(dialog.isShowing());

        tap(page.findViewById(R.id.item_btn));
        shadowOf(app).checkActivities(false);
        Dialog install = ShadowDialog.getLatestDialog();
        assertEquals(STORE + LAUNCHER, click(page, install.findViewById(R.id.dialog_positive), "Install").getDataString());
        assertFalse(install.isShowing());
    }

    @Test
    public void theMenuRatesSharesDeletesAndTheOverlayClosesIt() throws Exception {
        LauncherStandIn.install(app, THEME);
        Activity page = Host.open(ThemeDetailActivity.class);
        View overlay = page.findViewById(R.id.overlay);

        tap(page.findViewById(R.id.btn_more));
        // The overlay is visible while the menu is open.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        List<View> items = menuItems(page);
        // The first item deletes the package through ACTION_DELETE and also closes the menu.
        Intent delete = click(page, items.get(0), null);
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + THEME, delete.getDataString());
        assertEquals(View.GONE, overlay.getVisibility());

        tap(page.findViewById(R.id.btn_more));
        assertEquals(STORE + THEME, click(page, menuItems(page).get(1), null).getDataString());

        tap(page.findViewById(R.id.btn_more));
        // Share is wrapped in a chooser; the inner intent's text ends with the theme's store path.
        Intent share = click(page, menuItems(page).get(2), null);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String text = share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.endsWith("details?id=" + THEME));

        tap(page.findViewById(R.id.btn_more));
        // Tapping the overlay closes the menu and removes its buttons from the content view.
        tap(overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(menuItems(page).isEmpty());
    }

    @Test
    public void infoOpensTheAboutDialogWhoseButtonOpensThePrivacyPageOrToasts() throws Exception {
        Activity page = Host.open(ThemeDetailActivity.class);

        tap(page.findViewById(R.id.btn_info));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The positive button opens the privacy page.
        assertEquals("http://themes.example/privacy-policy/",
                click(page, about.findViewById(R.id.dialog_positive), "Privacy policy").getDataString());

        // With checking on, nothing resolves the privacy page, so tapping the button shows a toast
        // instead of starting an activity.
        shadowOf(app).checkActivities(true);
        tap(page.findViewById(R.id.btn_info));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive));
        assertEquals("No application found to open", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScreenshotOpensTheFullViewWhichBackOrATapCloses() throws Exception {
        Activity page = Host.open(ThemeDetailActivity.class);
        View fullView = page.findViewById(R.id.frame_fullview);
        ViewPager full = (ViewPager) page.findViewById(R.id.vp_themes_detail);

        // Tapping the second screenshot opens the full view at the same index, 1.
        tap(header(page).getChildAt(1));
        assertEquals(View.VISIBLE, fullView.getVisibility());
        assertEquals(1, full.getCurrentItem());
        // The auto scroll has stopped: the header stays where it was.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After 5 seconds the header is still at 0, which shows auto-scroll stopped when the full
        // view opened.
        assertEquals(0, header(page).getCurrentItem());

        // After the full view moves to 2, Back hides it and the header follows to 2.
        full.setCurrentItem(2, false);
        page.onBackPressed();
        idle();
        assertEquals(View.INVISIBLE, fullView.getVisibility());
        assertEquals(2, header(page).getCurrentItem());
        // Showing that page again does not restart the auto scroll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, header(page).getCurrentItem());

        tap(header(page).getChildAt(0));
        // Tapping a full-view image closes it without finishing the page.
        tap(full.getChildAt(0));
        assertEquals(View.INVISIBLE, fullView.getVisibility());
        assertFalse(page.isFinishing());
    }

    @Test
    public void backClosesTheMenuThenSendsTheLauncherItsViewIntent() throws Exception {
        LauncherStandIn.install(app, THEME);
        Host.open(ThemeDetailActivity.class);
        // The first open makes the launcher known; the second page is opened as if coming from the
        // launcher, through the "FROM" extra.
        Activity page = Host.open(ThemeDetailActivity.class, new Intent(app, ThemeDetailActivity.class).putExtra("FROM", "launcher"));

        tap(page.findViewById(R.id.btn_more));
        // The first Back only closes the open menu.
        page.onBackPressed();
        idle();
        assertEquals(View.GONE, page.findViewById(R.id.overlay).getVisibility());
        assertFalse(page.isFinishing());

        // The second Back sends the launcher's VIEW_THEME action to its package and finishes the
        // page.
        page.onBackPressed();
        Intent view = shadowOf(page).getNextStartedActivity();
        assertEquals(LAUNCHER + ".intent.action.VIEW_THEME", view.getAction());
        assertEquals(LAUNCHER, view.getPackage());
        assertTrue(page.isFinishing());
    }

    @Test
    public void tilesShowTheAppliedThemeAndOpenTheirStorePage() throws Exception {
        LauncherStandIn.install(app, "com.welrovan.theme.night");
        Host.open(ThemeDetailActivity.class);
        // The launcher is known from the first load on, so the second page marks the applied theme.
        Activity page = Host.open(ThemeDetailActivity.class);

        assertTrue(Host.describe(page).contains("tile: Night, 30000+, applied, store\ntile: Ocean, 15000+, store\n"));
        // What LauncherStandIn.ThemeProvider served must report closed once the page has read it.
        assertTrue(LauncherStandIn.ThemeProvider.served.isClosed());
        // Child 0 is not a tile, so child 1 is the first tile, Night.
        View night = ((RecyclerView) page.findViewById(R.id.recyclerView)).getChildAt(1);
        assertEquals(STORE + "com.welrovan.theme.night", click(page, night, null).getDataString());
    }

    /** Taps the view, checking its text when given, and returns the intent that the page started. */
    private static Intent click(Activity page, View view, String text) {
        if (text != null) {
            assertEquals(text, ((TextView) view).getText().toString());
        }
        tap(view);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertNotNull(started);
        return started;
    }

    private static void tap(View view) {
        assertTrue(view.performClick());
        idle();
    }

    /**
     * Runs main-looper tasks due within one second, including delayed ones.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The header pager is the first child of the pc_themes_detail container.
     */
    static ViewPager header(Activity page) {
        return (ViewPager) ((ViewGroup) page.findViewById(R.id.pc_themes_detail)).getChildAt(0);
    }

    /** The open menu's actions (delete, rate, share; rate and share for a theme not installed). */
    private static List<View> menuItems(Activity page) {
        // Menu buttons are added straight to the content view as SubActionButtons, each wrapping
        // its action view at child 0.
        List<View> items = new ArrayList<>();
        ViewGroup content = (ViewGroup) page.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof SubActionButton) {
                items.add(((ViewGroup) content.getChildAt(i)).getChildAt(0));
            }
        }
        return items;
    }

    /** A page for a catalogue theme that is not installed, as the larger app builds one. */
    public static class CatalogueTheme extends ThemeDetailActivity {
        @Override
        protected ThemePojo getThemeModel() {
            try {
                // Reads from the working directory; element 4 is the ocean theme, as the Download
                // test expects.
                String catalogue = new String(Files.readAllBytes(Paths.get("stubs/catalogue/catalogue.json")), StandardCharsets.UTF_8);
                return new ThemePojo(new JSONObject(catalogue).getJSONArray("themes").getJSONObject(4));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }
}
