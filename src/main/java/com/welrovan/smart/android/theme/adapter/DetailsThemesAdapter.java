/*
 * Adapter for a theme detail screen: position 0 is a header for one chosen theme, and every later
 * position is a grid cell for another theme. The header shows the name, downloads and rating, a
 * pager of screenshots that bounces back and forth every two seconds, and one button that
 * downloads, updates or applies the theme. setTheme supplies the header's theme, and the header
 * stays unbound until it is called. The selected pager page is saved in itemPos and restored on
 * every rebind, so notifyItemChanged(0) from setTheme, disable or setPosition keeps the page.
 * Touching the pager calls disable, which rebinds the header with the auto-scroll stopped for the
 * rest of this adapter's life.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.ImageLoader;
import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.List;

import me.crosswall.lib.coverflow.core.PageItemClickListener;
import me.crosswall.lib.coverflow.core.PagerContainer;

public class DetailsThemesAdapter extends BaseThemeAdapter {

    /**
     * Passed to the header so the button can open the launcher page when no launcher is installed.
     */
    private AppModel appModel;
    private ThemePojo mTheme;
    /**
     * Once set by disable, nothing shown resets it.
     */
    private boolean disable = false;
    /**
     * Page index of the header pager; it is written by the pager listener and by setPosition, and
     * read on each header bind.
     */
    private  int itemPos = 0;

    public DetailsThemesAdapter(Fragment fragment) {
        super(fragment);
    }

    public DetailsThemesAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }

        if (mItemList.size() == 0) {
            return TYPE_EMPTY;
        }

        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // With 5 themes the count is 6, the header plus one row each; with none it is 1, the
        // header alone.
        return mItemList.size() != 0 ? 1 + mItemList.size() : 1;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        View v = inflater.inflate(R.layout.adapter_item_theme, parent, false);
        return new ThemeItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows after the header map to position - 1 in the list, so position 3 shows item 2.
        if (position > 0 && holder instanceof ThemeItemViewHolder) {

            ThemeItemViewHolder imageHolder = (ThemeItemViewHolder) holder;
            ThemePojo theme = mItemList.get(position - 1);
            imageHolder.onBind(mActivity, theme, applied);

        } else if (position == 0 && holder instanceof HeaderViewHolder) {

            // Before setTheme the inflated header stays blank; setTheme notifies position 0 so it
            // gets bound then.
            if (mTheme == null) {
                return;
            }

            HeaderViewHolder header = (HeaderViewHolder) holder;
            header.onBind(this, mTheme, appModel);

            // onBind installs a new pager adapter each time, so the saved page is set again here
            // without animation.
            header.mViewPagerTop.setCurrentItem(itemPos, false);

            // After disable() every rebind sets direction back to 1. Zeroing direction afterwards keeps the
            // auto-scroll stopped.
            if(disable) {
                // onBind runs first and resets direction to 1, so this assignment has to come after it.
                header.direction = 0;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header gets the full detail layout instead of the base placeholder, while other
        // types fall through to the base class.
        if (viewType == TYPE_HEADER) {
            View v = inflater.inflate(R.layout.adapter_item_detail, parent, false);
            return new HeaderViewHolder(v);
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Within this class, this nested holder shadows the base HeaderViewHolder, so the instanceof
     * check in onBindViewHolder matches only headers built from the detail layout.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        DetailsThemesAdapter adapter;
        private TextView tvName;
        private TextView tvDownload;
        private TextView tvRating;
        private RatingBar ratingBar;
        private ViewPager mViewPagerTop;
        final PagerContainer container;
        /**
         * 1 steps forward, -1 steps back and 0 stops the cycle; onBind sets it to 1, and the
         * adapter sets it to 0 after disable.
         */
        int direction = 0;
        /**
         * Kept so the next bind can remove this listener before adding its own.
         */
        private ViewPager.OnPageChangeListener pageChangeListener;

        /**
         * Created on the thread that builds the holder, so the runnable runs on that thread's
         * looper.
         */
        private Handler mHandler = new Handler();
        // auto-scrolls the screenshots back and forth every 2 seconds
        private Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                // This check comes first, so an attached header that was never bound, with
                // direction 0 and no pager yet, stops before touching the pager.
                if (direction == 0) {
                    return;
                }

                int pagerSize = mViewPagerTop.getAdapter().getCount();

                if (pagerSize == 0) {
                    return;
                }

                int activePos = mViewPagerTop.getCurrentItem();
                // With a single page, index 0 is also the last, so direction turns to -1 and the
                // step gives -1 % 1 = 0, which stays on page 0.
                if (activePos >= pagerSize - 1) {
                    direction = -1;
                } else if (activePos == 0) {
                    direction = 1;
                }

                // Between the two ends, direction keeps its sign, so the pages go forward to the last
                // one and then back to the first. With 3 pages the index goes 0,1,2,1,0,1 and so
                // on. Because of the bounce, the modulo never wraps.
                activePos = activePos + direction;
                mViewPagerTop.setCurrentItem(activePos % pagerSize, true);
                // The runnable posts itself again, so the cycle runs until direction is 0 or the count
                // is 0, or the header leaves the window. The first two return without posting, and
                // the cycle then stays stopped until onBind posts it again.
                mHandler.postDelayed(mRunnable, 2000);
            }
        };

        public HeaderViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.item_theme_name);
            tvDownload = itemView.findViewById(R.id.item_theme_downloads);
            tvRating = itemView.findViewById(R.id.item_theme_rating);
            ratingBar = itemView.findViewById(R.id.item_theme_ratingbar);

            container = itemView.findViewById(R.id.pc_themes_detail);
            // The rating bar's progress drawable must be a LayerDrawable with at least three
            // layers, or the cast or getDrawable(2) fails; layer 2 is tinted with COLOR_INSTALL.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(COLOR_INSTALL, PorterDuff.Mode.SRC_ATOP);

            // A recycled, replaced or destroyed header stops its cycle, and starts it again when
            // it is shown again.
            itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removing before posting keeps at most one pending run per holder.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, 2000);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    mHandler.removeCallbacks(mRunnable);
                }
            });
        }

        public void onBind(final DetailsThemesAdapter adapter, final ThemePojo themePojo, final AppModel appModel) {

            tvName.setText(themePojo.getName());

            // A zero count hides the text instead of showing "0+".
            if (themePojo.getDownloads() == 0) {
                tvDownload.setVisibility(View.INVISIBLE);
            } else {
                tvDownload.setVisibility(View.VISIBLE);
                tvDownload.setText(themePojo.getDownloads() + "+");
            }

            float rating = themePojo.getRating();
            // A rating of 4.5 shows as "4.5" in the text and as four and a half stars in the bar.
            tvRating.setText("" + rating);
            ratingBar.setRating(rating);
            mViewPagerTop = container.getViewPager();

            // The header only works inside a BaseThemeDetailActivity; any other context throws
            // here.
            final BaseThemeDetailActivity activity = (BaseThemeDetailActivity) itemView.getContext();
            mViewPagerTop.setAdapter(new PromoPager(activity, themePojo));
            mViewPagerTop.setClipChildren(true);
            // keep every screenshot page alive
            mViewPagerTop.setOffscreenPageLimit(mViewPagerTop.getAdapter().getCount());



            mViewPagerTop.removeOnPageChangeListener(pageChangeListener);
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int status) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Each bind replaces the listener of the bind before.
                    adapter.itemPos = position;
                }
            };
            mViewPagerTop.addOnPageChangeListener(pageChangeListener);

            final Button button = itemView.findViewById(R.id.item_btn);

            // An installed theme with local version 5 and server version 7 gets Update and needs a
            // download; if the server version is 7 or lower, it gets Apply. A theme that is not
            // installed always gets Download.
            final boolean needDownload;
            if (themePojo.isInstalled()) {
                long currentVersion = ThemeUtils.get().getVersionCode(activity.getApplicationContext(), themePojo.getPackageName());
                long serverVersion = themePojo.getVersion();
                if (serverVersion > currentVersion) {
                    needDownload = true;
                    button.setText(R.string.btn_update_theme);
                } else {
                    needDownload = false;
                    button.setText(R.string.btn_apply_theme);
                }
            } else {
                needDownload = true;
                button.setText(R.string.btn_download_now);
            }

            // Any touch on the pager container stops auto-scroll through the adapter, and later
            // touches return early in disable.
            container.setPageItemClickListener(new PageItemClickListener() {
                @Override
                public void onTouch() {
                    adapter.disable();
                }
            });

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a launcher the button only opens the launcher page, whatever
                    // needDownload says.
                    if (!ThemeUtils.get().isLauncherInstalled(activity)) {
                        ThemeUtils.openLauncherPage(activity, appModel);
                        return;
                    }

                    if (needDownload) {
                        ThemeUtils.openThemePage(activity, themePojo);
                    } else {
                        ThemeUtils.applyTheme(activity);
                    }
                }
            });

            // Each bind restarts the cycle: the pending run is dropped and the first step comes
            // two seconds later.
            direction = 1;
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 2000);
        }

    }

    /**
     * Pager with one page per screenshot URL of the theme; clicking a page reports its index to
     * the activity's onItemSelected.
     */
    private static class PromoPager extends PagerAdapter {
        private final LayoutInflater mInflater;
        private BaseThemeDetailActivity activity;
        List<String> themes;
        private ThemePojo themePojo;
        private ThemePojo themeLocal;

        PromoPager(BaseThemeDetailActivity activity, ThemePojo pojo) {
            this.activity = activity;
            themePojo = pojo;
            themes = pojo.getScreenshots();
            mInflater = activity.getLayoutInflater();

            if (themePojo.isInstalled()) {
                themeLocal = LocalThemeManager.getInstalledThemesByPackage(activity, themePojo.getPackageName());
            }

        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page view is added to the container and returned as its own key object, which
            // isViewFromObject matches by identity.
            View view = mInflater.inflate(R.layout.item_pager_full_item, container, false);

            ImageView imageView = view.findViewById(R.id.image);
            ImageLoader.getInstance(activity.getApplicationContext()).DisplayImage(themes.get(position), imageView);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onItemSelected(position);
                }
            });

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View) view);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            // The screenshot list must be non-null, and its size also sets the offscreen page
            // limit in onBind.
            return themes.size();
        }
    }

    /**
     * Only the header is rebound; the grid rows are untouched.
     */
    public void setTheme(final ThemePojo themePojo, final AppModel appModel) {
        mTheme = themePojo;
        this.appModel = appModel;
        notifyItemChanged(0);
    }

    /**
     * The first call rebinds the header, and onBindViewHolder then zeroes direction after onBind
     * has set it to 1.
     */
    public void disable() {
        if(disable) {
            return;
        }
        disable = true;
        notifyItemChanged(0);
    }

    @Override
    public void updatePackages() {
        // Every row, header included, is bound again from current data, and the header keeps its
        // saved page.
        notifyDataSetChanged();
    }

    /**
     * setPosition(2), for example, shows the third screenshot without animation on the next header
     * bind.
     */
    public void setPosition(int itemPos) {
        this.itemPos = itemPos;
        notifyItemChanged(0);
    }
}
