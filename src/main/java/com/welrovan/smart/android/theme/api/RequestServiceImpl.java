/*
 * Fetches the theme catalogue as JSON over HTTP on a background thread. It parses the "themes"
 * array into ThemePojo objects and the Base64-encoded "launcher" entry into an AppModel, then
 * answers an IThemeLoadListener on the main thread. Before it answers, it stores the raw response
 * through ThemeUtils and writes the launcher's package and class names into ThemeUtils' static
 * fields, so code running from setResult already sees them. One shared instance comes from get(),
 * and getRelatedComparator orders themes by how many tags they share with a given theme.
 */
package com.welrovan.smart.android.theme.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.recyclerview.R;
import android.util.Base64;

import com.welrovan.smart.android.theme.utils.AppModel;
import com.welrovan.smart.android.theme.utils.ThemePojo;
import com.welrovan.smart.android.theme.utils.ThemeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Talks to the catalogue server, whose address is the catalogue_url setting.
 */
public class RequestServiceImpl {

    /**
     * Created eagerly when the class loads, so get() needs no locking.
     */
    private static final RequestServiceImpl instance = new RequestServiceImpl();

    /**
     * Both outcomes of loadThemes are posted through this main-looper handler, so listener
     * callbacks run on the UI thread even though the fetch does not.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static RequestServiceImpl get() {
        return instance;
    }

    /**
     * Each loadThemes call posts one of these two callbacks, never both.
     */
    public interface IThemeLoadListener {
        void setResult(AppModel result, List<ThemePojo> themes);

        void onError(String message);
    }

    /**
     * Keeps array order and gives an empty list for an empty array; a non-object element makes
     * getJSONObject throw, and no partial list is returned.
     */
    public List<ThemePojo> parseThemesList(JSONArray array) throws JSONException {
        List<ThemePojo> themes = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            themes.add(new ThemePojo(array.getJSONObject(i)));
        }
        return themes;
    }

    /**
     * Themes that share more tags with the given one come first.
     */
    public static Comparator<ThemePojo> getRelatedComparator(final ThemePojo theme) {
        return new Comparator<ThemePojo>() {
            @Override
            public int compare(ThemePojo a, ThemePojo b) {
                // Subtracting a's count from b's sorts in descending order: if a shares 1 tag and
                // b shares 3, the result is 2, so b comes first.
                return sharedTags(b) - sharedTags(a);
            }

            // Counts every tag of the other theme that also appears in the reference theme's tags;
            // a repeated tag counts each time, so [dark, blue, dark] against [dark] gives 2.
            private int sharedTags(ThemePojo other) {
                int count = 0;
                for (String tag : other.getTag()) {
                    if (theme.getTag().contains(tag)) {
                        count++;
                    }
                }
                return count;
            }
        };
    }

    /**
     * Fetches the catalogue off the main thread, caches it and sets the launcher fields; the
     * listener is answered on the main thread.
     */
    public void loadThemes(final Context context, final IThemeLoadListener listener) {
        // Each call starts its own thread, so overlapping calls fetch independently.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String response = fetch(context.getString(R.string.catalogue_url));
                    JSONObject json = new JSONObject(response);
                    final List<ThemePojo> themes = parseThemesList(json.getJSONArray("themes"));
                    // The launcher value is a Base64 string whose decoded text is itself a JSON
                    // object.
                    JSONObject launcher = new JSONObject(new String(Base64.decode(json.getString("launcher"), Base64.DEFAULT)));
                    final AppModel model = new AppModel(launcher);
                    // Parsing the themes and the launcher entry happens first, so a response that
                    // fails there is never cached and leaves the static fields as they were.
                    ThemeUtils.get().writeResponse(context, response);
                    // These are written on the worker thread before the post, so the listener and
                    // anything it opens can read them.
                    ThemeUtils.LAUNCHER_PACKAGE_ = launcher.getString("packageName");
                    ThemeUtils.CLASS_NAME = launcher.getString("className");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.setResult(model, themes);
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and reading are each limited to 10 seconds.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 throws with the code in the message, e.g. "HTTP 404".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read returns 0 or -1, then decodes the whole body as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Runs on both the return and the throw paths.
            connection.disconnect();
        }
    }
}
