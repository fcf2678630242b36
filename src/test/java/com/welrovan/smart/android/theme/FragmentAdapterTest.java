/*
 * Loads the catalogue through RequestServiceImpl so that ThemeUtils' launcher fields get set, then
 * refreshes ThemeUtils. It then hosts a DetailsThemesAdapter in a two-column grid inside a support
 * Fragment of a plain FragmentActivity. The loaded themes are fed to the adapter, the tiles are
 * checked through Host.describe, and the activity is destroyed.
 */
package com.welrovan.smart.android.theme;

import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovan.smart.android.theme.adapter.DetailsThemesAdapter;
import com.welrovan.smart.android.theme.api.RequestServiceImpl;
import com.welrovan.smart.android.theme.host.CatalogueServer;
import com.welrovan.smart.android.theme.host.Host;
import com.welrovan.smart.android.theme.host.LauncherStandIn;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** The grid adapter built from a support Fragment binds tiles like the activity's. */
@RunWith(RobolectricTestRunner.class)
public class FragmentAdapterTest {

    @Test
    public void aFragmentBuildsTheGridWithTheAppliedThemeAndIsDestroyed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The ocean package is passed to LauncherStandIn.install, and the assertion below expects
        // the Ocean tile to be marked applied.
        LauncherStandIn.install(app, "com.welrovan.theme.ocean");
        final List<ThemePojo> themes = new ArrayList<>();
        CatalogueServer server = CatalogueServer.start(app);
        try {
            // Loading the catalogue makes the launcher known, as in the larger app.
            RequestServiceImpl.get().loadThemes(app, new RequestServiceImpl.IThemeLoadListener() {
                @Override
                public void setResult(AppModel result, List<ThemePojo> loaded) {
                    themes.addAll(loaded);
                }

                @Override
                public void onError(String message) {
                    throw new AssertionError(message);
                }
            });
            // Polls until setResult has added themes; answers arrive through the main looper.
            Host.waitFor(() -> !themes.isEmpty());
        } finally {
            // Stops in finally so the server does not outlive a failed wait; the themes are
            // already in memory by then.
            server.stop();
        }

        // The installed themes and launcher, as BaseThemeDetailActivity reads them on create.
        ThemeUtils.get().update(app);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        GridFragment fragment = new GridFragment();
        // commitNow runs onCreateView before returning, so fragment.adapter is set when the next
        // line uses it.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.adapter.addItems(themes);
        fragment.adapter.updatePackages();
        // Waits until at least one tile has been bound.
        Host.waitFor(() -> fragment.getView().findViewById(R.id.tv_theme_name) != null);

        String grid = Host.describe(controller.get());
        // The full description is the failure message, so a mismatch shows everything that was
        // rendered.
        assertTrue(grid, grid.contains("tile: Ocean, 15000+, applied, store\ntile: Welrovan Blue, 12000+, installed\n"));
        controller.destroy();
    }

    /**
     * The adapter is built from the fragment itself, and the grid takes the same id the activity's
     * grid is looked up by.
     */
    public static class GridFragment extends Fragment {
        DetailsThemesAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            RecyclerView grid = new RecyclerView(getActivity());
            grid.setId(R.id.recyclerView);
            grid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            adapter = new DetailsThemesAdapter(this);
            grid.setAdapter(adapter);
            return grid;
        }
    }
}
