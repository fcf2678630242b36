/*
 * Abstract base for RecyclerView adapters that show a grid of ThemePojo items. It holds the host
 * activity, an inflater built from it, the item list, and the package name of the applied theme,
 * which is read once at construction. onCreateViewHolder maps the header and empty view types to a
 * bare placeholder holder and hands the item type to the subclass through onCreateItemViewHolder.
 * ThemeItemViewHolder fills one grid cell from a ThemePojo and compares it against the applied
 * package passed in.
 */
package com.welrovan.smart.android.theme.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.theme.BaseThemeDetailActivity;
import com.welrovan.smart.android.theme.utils.ImageLoader;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Adapter for display a grid of theme item
 *
 */
public abstract class BaseThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Opaque ARGB text colours: installed themes use COLOR_INSTALL for both name and downloads,
     * and other themes use COLOR_NORMAL and COLOR_NORMAL2.
     */
    protected static final int COLOR_NORMAL = 0xFF262626;
    protected static final int COLOR_NORMAL2 = 0xFF575757;
    protected static final int COLOR_UPDATE = 0xFFFF771D;
    protected static final int COLOR_INSTALL = 0xFF009BD3;

    /**
     * View types that subclasses return from getItemViewType and that onCreateViewHolder switches
     * on.
     */
    public static final int TYPE_ITEM = 0;
    protected static final int TYPE_EMPTY = 1;
    protected static final int TYPE_HEADER = 2;

    protected final LayoutInflater inflater;

    /**
     * Subclasses index into this list directly when binding rows.
     */
    protected final List<ThemePojo> mItemList = new ArrayList<>();

    protected final Activity mActivity;

    /**
     * Compared against each item in ThemeItemViewHolder.onBind through isApplied to show the
     * applied marker.
     */
    protected String applied;


    public BaseThemeAdapter(Activity activity) {
        mActivity = activity;
        inflater = LayoutInflater.from(activity);
        applied = ThemeUtils.get().getThemePackage(activity);
    }


    /**
     * The fragment must already be attached, since its activity is used at once for the inflater
     * and the theme lookup.
     */
    public BaseThemeAdapter(Fragment fragment) {
        mActivity = fragment.getActivity();
        inflater = LayoutInflater.from(mActivity);
        applied = ThemeUtils.get().getThemePackage(mActivity);
    }

    /**
     * Replaces the contents wholesale and does not notify the RecyclerView, so the caller must
     * trigger a refresh. A null list throws after the clear, which leaves the adapter empty.
     */
    public void addItems(List<ThemePojo> themes) {
        mItemList.clear();
        mItemList.addAll(themes);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header and empty types share one placeholder layout here, and a subclass can
        // override onCreateViewHolder to give the header its own.
        if (viewType == TYPE_HEADER) {
            View v = inflater.inflate(R.layout.adapter_item_empty, parent, false);
            return new HeaderViewHolder(v);
        }

        if (viewType == TYPE_EMPTY) {
            View v = inflater.inflate(R.layout.adapter_item_empty, parent, false);
            return new HeaderViewHolder(v);
        }

        // Any type outside the three constants fails fast instead of producing a holder that no
        // bind branch handles.
        if (viewType != TYPE_ITEM) {
            throw new RuntimeException("Invalid view type " + viewType);
        }

        return onCreateItemViewHolder(parent);
    }

    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent);

    /**
     * Each subclass decides how rows are refreshed, and the implementation shown rebinds every
     * row.
     */
    public abstract void updatePackages();

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ThemeItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView tvName;
        public final ImageView imImage;
        public final TextView tvDownloads;
        public final ImageView imApplied;

        public ThemeItemViewHolder(View itemView) {
            super(itemView);
            // The item layout must contain these four ids, because onBind uses them without null
            // checks.
            tvName = itemView.findViewById(R.id.tv_theme_name);
            imImage = itemView.findViewById(R.id.im_theme_thumb);
            imApplied = itemView.findViewById(R.id.im_theme_dl);
            tvDownloads = itemView.findViewById(R.id.theme_downloads);
        }


        public void onBind(final Activity mActivity, final ThemePojo model, String applied) {
            tvName.setText(model.getName());

            ImageLoader.getInstance(itemView.getContext().getApplicationContext())
                    .DisplayImage(model.getUrlThumb(), imImage);

            // The Play Store badge is optional in the layout; when present it shows only for
            // themes that are not installed.
            View view = itemView.findViewById(R.id.im_play_store);
            if (view != null) {
                itemView.findViewById(R.id.im_play_store).setVisibility(model.isInstalled() ? View.GONE : View.VISIBLE);
            }

            // A count of 1000 is shown as "1000+".
            tvDownloads.setText(model.getDownloads() + "+");
            // INVISIBLE rather than GONE keeps the marker's space, so cells line up whether or not
            // the theme is applied.
            imApplied.setVisibility(model.isApplied(applied) ? View.VISIBLE : View.INVISIBLE);

            tvName.setTextColor(model.isInstalled() ? COLOR_INSTALL : COLOR_NORMAL);
            tvDownloads.setTextColor(model.isInstalled() ? COLOR_INSTALL : COLOR_NORMAL2);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing unless the host activity is a BaseThemeDetailActivity.
                    if (mActivity instanceof BaseThemeDetailActivity) {
                        ThemeUtils.openThemePage(mActivity, model);
                    }
                }
            });
        }


    }
}
