// Robolectric as the host program: opens a page and runs its main looper until the page has what it
// waits for, and reads back what the page shows.
package com.welrovan.smart.android.theme.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.recyclerview.R;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    private static final int COLOR_INSTALL = 0xFF009BD3;

    /** Starts the activity and runs the main looper until the related themes have come. */
    public static <T extends Activity> T open(Class<T> activityClass) throws Exception {
        return open(activityClass, null);
    }

    public static <T extends Activity> T open(Class<T> activityClass, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        final T activity = controller.get();
        waitFor(() -> {
            TextView name = (TextView) activity.findViewById(R.id.item_theme_name);
            return activity.isFinishing() || name != null && name.getText().length() > 0;
        });
        return activity;
    }

    /** Runs the main looper, as the device would, until the condition holds; fails after 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("the page did not get there in 10 s");
    }

    /** What the page shows: its header, then a line each related tile with its marks. */
    public static String describe(Activity activity) {
        StringBuilder page = new StringBuilder();
        page.append("title: ").append(text(activity, R.id.title_detail)).append('\n');
        page.append("theme: ").append(text(activity, R.id.item_theme_name)).append('\n');
        page.append("downloads: ").append(text(activity, R.id.item_theme_downloads)).append('\n');
        page.append("rating: ").append(text(activity, R.id.item_theme_rating)).append('\n');
        page.append("button: ").append(text(activity, R.id.item_btn)).append('\n');
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerView);
        for (int i = 1; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            page.append("tile: ").append(text(tile, R.id.tv_theme_name)).append(", ")
                    .append(text(tile, R.id.theme_downloads));
            if (((TextView) tile.findViewById(R.id.tv_theme_name)).getCurrentTextColor() == COLOR_INSTALL) {
                page.append(", installed");
            }
            if (tile.findViewById(R.id.im_theme_dl).getVisibility() == View.VISIBLE) {
                page.append(", applied");
            }
            if (tile.findViewById(R.id.im_play_store).getVisibility() == View.VISIBLE) {
                page.append(", store");
            }
            page.append('\n');
        }
        return page.toString();
    }

    private static CharSequence text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static CharSequence text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view == null || view.getVisibility() != View.VISIBLE ? "" : view.getText();
    }
}
