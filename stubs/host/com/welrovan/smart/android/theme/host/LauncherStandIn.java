// Stand-in for the launcher app, another app that is not rebuilt: installs, in Robolectric's package
// manager, the package that the catalogue's launcher entry names, with an activity that answers
// APPLY_THEME, and its theme provider, which reports the applied theme.
package com.welrovan.smart.android.theme.host;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Base64;

import com.welrovan.smart.android.theme.utils.ThemeUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

public class LauncherStandIn {
    private static String applied;

    /** Installs the launcher, which reports appliedTheme as applied. */
    public static void install(Context context, String appliedTheme) throws Exception {
        applied = appliedTheme;
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalogue/catalogue.json")),
                StandardCharsets.UTF_8));
        JSONObject launcher = new JSONObject(new String(Base64.decode(catalogue.getString("launcher"), Base64.DEFAULT)));
        String packageName = launcher.getString("packageName");
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        packageManager.installPackage(info);
        ComponentName apply = new ComponentName(packageName, launcher.getString("className"));
        packageManager.addActivityIfNotPresent(apply);
        IntentFilter filter = new IntentFilter(ThemeUtils.THEME_ACTION_APPLY);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(apply, filter);
        Robolectric.setupContentProvider(ThemeProvider.class, packageName + ".theme.provider");
    }

    public static class ThemeProvider extends ContentProvider {
        /** The cursor that the last query handed out. */
        public static Cursor served;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"package"});
            cursor.addRow(new Object[]{applied});
            served = cursor;
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
