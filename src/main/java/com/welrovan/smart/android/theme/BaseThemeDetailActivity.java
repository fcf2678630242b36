/*
 * Shows one theme's detail screen: a two-column grid of related themes, a full-screen screenshot
 * pager, and a circular action menu for rating, sharing and, when installed, uninstalling the
 * theme. Subclasses supply the theme through getThemeModel and get two hooks: onPreCreate runs
 * before the platform's onCreate, and onLoaded runs after the related-themes callback has filled
 * the grid. init wires every view, and the ThemesReader callback then fills the adapter and the
 * blurred background. onItemSelected and onHideItemSelected switch the pager in and out of
 * full-screen. Back presses close one layer at a time: the pager, then an open menu, then the
 * activity.
 */
package com.welrovan.smart.android.theme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.theme.adapter.DetailsThemesAdapter;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.ImageLoader;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;
import com.welrovan.smart.android.theme.utils.ThemeUtils.ThemesReader;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.util.List;

import static com.welrovan.smart.android.theme.utils.ThemeUtils.LAUNCHER_PACKAGE_;
import static com.welrovan.smart.android.theme.utils.ThemeUtils.openMarketPackage;
import static com.welrovan.smart.android.theme.utils.ThemeUtils.shareLauncherTheme;
import static com.welrovan.smart.android.theme.utils.ThemeUtils.uninstall;

public abstract class BaseThemeDetailActivity extends Activity {
    /**
     * Container of the screenshot pager; whether it is VISIBLE decides if a back press only hides
     * the pager.
     */
    private View fullView;
    private ViewPager mViewPagerFull;
    private DetailsThemesAdapter recyclerAdapter;
    private RecyclerView mRecyclerView;

    /**
     * Built in showOption; stays null if init finished the activity early, which is why
     * onBackPressed checks it.
     */
    private FloatingActionMenu circleMenu;
    /**
     * Package that the back-press intent is addressed to, both in its action string and through
     * setPackage.
     */
    private String LAUCHER_PACKAGE = LAUNCHER_PACKAGE_;

    /**
     * Runs before super.onCreate and setContentView, so anything set here is in place before the
     * layout is inflated.
     */
    protected abstract void onPreCreate(final Bundle bundle);

    protected abstract void onLoaded();

    /**
     * Returning null makes init show an error toast and finish the activity.
     */
    protected abstract ThemePojo getThemeModel();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onPreCreate(savedInstanceState);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_details);
        // Runs before init, which then asks ThemeUtils for the related themes.
        ThemeUtils.get().update(getApplicationContext());
        init();
    }

    private void showAboutDialog() {
        final Dialog dialog = new Dialog(BaseThemeDetailActivity.this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = getLayoutInflater().inflate(R.layout.dialog_about_theme, null);
        dialog.setContentView(view);
        view.findViewById(R.id.dialog_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebPage(BaseThemeDetailActivity.this);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Static so any activity can open the page; if startActivity throws, for example because no
     * app handles ACTION_VIEW, the exception is caught and a toast is shown instead.
     */
    public static void openWebPage(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://themes.example/privacy-policy/")));
        } catch (Exception e) {
            Toast.makeText(activity, "No application found to open", Toast.LENGTH_SHORT).show();
        }
    }

    protected void init() {
        final ThemePojo model = getThemeModel();
        // Without a model nothing can be drawn, so the activity ends before any listener or
        // adapter is set up.
        if (model == null) {
            Toast.makeText(getApplicationContext(), "Error Occured", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.title_detail)).setText(R.string.theme_name);


        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The info button is shown and the back button hidden, so the back listener above only
        // matters if the button is made visible again.
        findViewById(R.id.btn_info).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_back).setVisibility(View.GONE);
        findViewById(R.id.btn_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAboutDialog();
            }
        });
        // showOption needs the model to decide whether the delete action is offered.
        showOption(model);
        fullView = findViewById(R.id.frame_fullview);
        mViewPagerFull = findViewById(R.id.vp_themes_detail);
        final ImageView image = findViewById(R.id.image_blur);
        mRecyclerView = findViewById(R.id.recyclerView);
        mViewPagerFull.setAdapter(new PromoPager(this, model));
        // The pager starts hidden; only onItemSelected reveals it.
        fullView.setVisibility(View.INVISIBLE);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        mRecyclerView.setLayoutManager(layoutManager);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The lookup reads recyclerAdapter only during layout, which happens after the
                // adapter is assigned below. Theme items take one of the two columns; every other
                // type spans the full row.
                int itemViewType = recyclerAdapter.getItemViewType(position);
                if (itemViewType == DetailsThemesAdapter.TYPE_ITEM) {
                    return 1;
                } else {
                    return 2;
                }
            }
        });
        // The adapter is assigned after the span lookup is set but before any layout, so the
        // lookup never sees a null adapter.
        recyclerAdapter = new DetailsThemesAdapter(this);
        mRecyclerView.setAdapter(recyclerAdapter);
        // The callback fills the grid and only then calls onLoaded, so subclasses can rely on the
        // adapter holding its items and theme.
        ThemeUtils.get().getRelatedTheme(BaseThemeDetailActivity.this, model, new ThemesReader() {
            @Override
            public void onThemes(AppModel appModel, List<ThemePojo> themes) {
                LAUCHER_PACKAGE = appModel.getPackageName();
                LAUCHER_PACKAGE = LAUNCHER_PACKAGE_;
                // The first screenshot is blurred as the background; get(0) needs the model to
                // have at least one screenshot.
                ImageLoader.getInstance(getApplicationContext()).DisplayImageBlur(model.getScreenshots().get(0), image);
                recyclerAdapter.addItems(themes);

                // Called after addItems so the adapter gets the selected theme and app details
                // once its list is filled.
                recyclerAdapter.setTheme(model, appModel);
                onLoaded();
            }
        });
    }


    /**
     * Return the status bar height in pixel or 0
     */
    public int getStatusBarHeight() {
        // Before KitKat the method reports 0; later it looks up the framework's status_bar_height
        // dimension by name, and since getIdentifier returns 0 when nothing matches, an unknown
        // name also yields 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return 0;
        }
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void showOption(final ThemePojo model) {
        View overLay = findViewById(R.id.overlay);
        ImageView iconDelete = new ImageView(this);
        ImageView iconRate = new ImageView(this);
        ImageView iconShare = new ImageView(this);
        iconDelete.setImageResource(R.drawable.ic_theme_delete);
        iconRate.setImageResource(R.drawable.ic_theme_rateus);
        iconShare.setImageResource(R.drawable.ic_theme_share);
        // Five dp converted to pixels; at density 2.0 that is 5 * 2 + 0.5 = 10.5, truncated to 10
        // px.
        int padding = dip2px(this, 5);
        iconDelete.setPadding(padding, padding, padding, padding);
        iconRate.setPadding(padding, padding, padding, padding);
        iconShare.setPadding(padding, padding, padding, padding);

        // One builder serves every button; setContentView is called right before each build so
        // each button wraps its own icon.
        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconDelete.setLayoutParams(params);
        iconRate.setLayoutParams(params);
        iconShare.setLayoutParams(params);
        // An installed theme gets three buttons, delete, rate and share, spread from 95 to 150
        // degrees; otherwise only rate and share are added, over the narrower 100 to 145 arc, each
        // with its own radius dimension.
        if (model.isInstalled()) {
            circleMenu = new FloatingActionMenu.Builder(this)
                    .setStartAngle(95)
                    .setEndAngle(150)
                    .setRadius(getResources().getDimensionPixelSize(R.dimen.action_menu_radius_))
                    .addSubActionView(itemBuilder.setContentView(iconDelete).build())
                    .addSubActionView(itemBuilder.setContentView(iconRate).build())
                    .addSubActionView(itemBuilder.setContentView(iconShare).build())
                    .attachTo(findViewById(R.id.btn_more))
                    .build();
        } else {
            circleMenu = new FloatingActionMenu.Builder(this)
                    .setStartAngle(100)
                    .setEndAngle(145)
                    .setRadius(getResources().getDimensionPixelSize(R.dimen.action_menu_radius))
                    .addSubActionView(itemBuilder.setContentView(iconRate).build())
                    .addSubActionView(itemBuilder.setContentView(iconShare).build())
                    .attachTo(findViewById(R.id.btn_more))
                    .build();
        }
        // Opening and closing the menu drives the overlay animation in toggle.
        circleMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu floatingActionMenu) {
                toggle(true);
            }

            @Override
            public void onMenuClosed(FloatingActionMenu floatingActionMenu) {
                toggle(false);
            }
        });
        // Tapping the dimmed overlay anywhere closes the menu, and through the listener above also
        // hides the overlay.
        overLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                circleMenu.close(true);
            }
        });
        iconDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each action closes the menu first so the overlay starts hiding before the
                // uninstall, share or market screen is launched.
                circleMenu.close(true);
                uninstall(BaseThemeDetailActivity.this, model.getPackageName());
            }
        });
        iconShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                circleMenu.close(true);

                shareLauncherTheme(BaseThemeDetailActivity.this, model.getPackageName(), model.getName());
            }
        });
        iconRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                circleMenu.close(true);
                openMarketPackage(BaseThemeDetailActivity.this, model.getPackageName());
            }
        });
    }

    /**
     * Auto-scroll in the grid is stopped, and the pager jumps without animation to the tapped
     * position, so positions must index the same screenshot list the pager shows. The window then
     * goes full-screen.
     */
    public void onItemSelected(int position) {
        disableAutoScroll();
        mViewPagerFull.setCurrentItem(position, false);
        fullView.setVisibility(View.VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    public void onHideItemSelected(){
        // Passes the page the user ended on back to the adapter before hiding the pager and
        // restoring the status bar.
        recyclerAdapter.setPosition(mViewPagerFull.getCurrentItem());
        fullView.setVisibility(View.INVISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onBackPressed() {
        // Each open layer consumes one back press: the full-screen pager first, then an open menu.
        if (fullView.getVisibility() == View.VISIBLE) {
            onHideItemSelected();
            return;
        }
        if (circleMenu != null && circleMenu.isOpen()) {
            circleMenu.close(true);
            return;
        }
        // Only when the activity was started with a FROM extra and the launcher is installed, the
        // launcher's theme view is opened: its action is the package name plus
        // THEME_ACTION_VIEW_INTENT, it is restricted to that package and clears activities above
        // it. Any failure is ignored, and super.onBackPressed still finishes this activity.
        if (getIntent().hasExtra("FROM") && ThemeUtils.get().isLauncherInstalled(this)) {
            try {
                Intent intent = new Intent(LAUCHER_PACKAGE + ThemeUtils.THEME_ACTION_VIEW_INTENT);
                intent.putExtra("from_theme", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setPackage(LAUCHER_PACKAGE);
                startActivity(intent);
            } catch (Exception e) {
            }
        }
        super.onBackPressed();
    }

    public void disableAutoScroll() {
        recyclerAdapter.disable();

    }

    /*
     * Toggle transparent overlay with Circular Reveal animation
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void toggle(boolean open) {

        // Circular reveal needs API 21. Older versions show the overlay and fade its alpha instead,
        // and set it to GONE once the fade-out ends.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Circular reveal needs API 21, so older versions fade the overlay's alpha between 0
            // and 1 instead.
            if (open) {
                findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                ObjectAnimator.ofFloat(findViewById(R.id.overlay), "alpha", 0, 1).start();
            } else {
                ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.overlay), "alpha", 1, 0);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Set to GONE only after the fade-out ends so the fade stays visible.
                        findViewById(R.id.overlay).setVisibility(View.GONE);
                    }
                });
                animator.start();
            }
            return;
        }

        // The reveal is centred near the top-right corner, one button width left of the
        // container's right edge, where the menu button sits.
        View startButton = findViewById(R.id.btn_more);
        View container = findViewById(R.id.content);
        final View main = findViewById(R.id.main);
        final View layoutButtons = findViewById(R.id.overlay);

        if (open) {
            // The circle grows from 0 to the diagonal of the main view, for example about 2202 px
            // for 1080 by 1920, which covers the view from any centre.
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(
                            layoutButtons,
                            container.getRight() - startButton.getWidth(),
                            container.getTop(),
                            0,
                            (int) Math.hypot(main.getWidth(), main.getHeight()));
            // The overlay must be visible before the animation starts or the reveal draws nothing.
            layoutButtons.setVisibility(View.VISIBLE);
            anim.start();

        } else {
            // Closing shrinks the circle from the container's larger side down to 0, and the
            // overlay is set to GONE only when the animation ends.
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(
                            layoutButtons,
                            layoutButtons.getRight() - startButton.getWidth(),
                            layoutButtons.getTop(),
                            Math.max(container.getWidth(), container.getHeight()),
                            0);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    layoutButtons.setVisibility(View.GONE);
                }
            });
            anim.start();
        }
    }


    /**
     * Static, so it keeps no hidden reference to the activity and uses the one passed in to load
     * images and to hide the pager on tap.
     */
    private static class PromoPager extends PagerAdapter {
        private final BaseThemeDetailActivity activity;
        private final ThemePojo themePojo;
        private final LayoutInflater mInflater;
        private List<String> themes;
        private ThemePojo themeLocal;

        PromoPager(BaseThemeDetailActivity activity, ThemePojo themePojo) {
            this.activity = activity;
            this.themePojo = themePojo;
            this.themes = themePojo.getScreenshots();

            this.mInflater = activity.getLayoutInflater();

            // For an installed theme, the screenshots found locally for its package replace the
            // model's own list; if none are found, the model's list stays.
            if (themePojo.isInstalled()) {
                themeLocal = LocalThemeManager.getInstalledThemesByPackage(activity, themePojo.getPackageName());
                if (themeLocal != null)
                    themes = themeLocal.getScreenshots();

            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with attachToRoot false and added by hand, then returned as the page's key
            // so isViewFromObject can match it by identity and destroyItem can remove it.
            View view = mInflater.inflate(R.layout.item_pager_full_item, container, false);
            ImageView mImageView = view.findViewById(R.id.image);
            ImageLoader.getInstance(activity.getApplicationContext()).DisplayImage(themes.get(position), mImageView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping any page leaves full-screen, saving the current page to the grid
                    // adapter.
                    activity.onHideItemSelected();
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public int getCount() {
            // The page count follows whichever screenshot list the constructor kept.
            return themes.size();
        }
    }


    /**
     * Converts dp to pixels; adding 0.5 before the cast rounds positive values to the nearest
     * pixel, for example 5 dp at density 1.5 gives 7.5 + 0.5 = 8.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

}
