/*
 * Keeps a singleton map of installed theme packages, caches the server's theme response in a file,
 * and starts the intents that open the launcher, store pages, sharing and uninstalling. The cached
 * response's "launcher" entry is Base64-encoded JSON. getAppModel and getRelatedThemes decode it
 * and store its package and class name in static fields, which applyTheme, isLauncherInstalled,
 * getThemePackage and openLauncherPage read afterwards. Theme lookups try the cached response
 * first and fall back to RequestServiceImpl.loadThemes. isInstalled and getTime only reflect the
 * state after update has run.
 */
package com.welrovan.smart.android.theme.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.recyclerview.R;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.theme.api.RequestServiceImpl;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeUtils
{
	public static final String THEME_ACTION_APPLY = "com.welrovan.smart.android.intent.action.APPLY_THEME";
	public static final String THEME_INTENT_PACKGE_CHANGED = "com.welrovan.smart.android.intent.action.PACKGE_CHANGED";
	public static final String THEME_ACTION_VIEW_INTENT = ".intent.action.VIEW_THEME";

	/**
	 * Maps each theme package name to its lastUpdateTime. Only update fills it, and isInstalled,
	 * getTime, getAllPackages and the Android 11+ branch of isLauncherInstalled read it.
	 */
	private final HashMap<String, Long> packages = new HashMap<String, Long>();

	static ThemeUtils _instance = new ThemeUtils();

	public static ThemeUtils get()
	{
		return _instance;
	}

	public List<String> getAllPackages()
	{
		return new ArrayList<>(packages.keySet());
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String, Long> getAll()
	{
		return packages;
	}

	// Set from the cached server response's "launcher" entry
	public static String LAUNCHER_PACKAGE_;
	/**
	 * Set together with LAUNCHER_PACKAGE_ from the decoded launcher entry, and null until one of
	 * those methods has run.
	 */
	public static String CLASS_NAME;

	/**
	 * On Android 11 and later, checks membership in the map filled by update instead of asking
	 * PackageManager. On older versions, returns false when the package is missing, disabled, or
	 * when the lookup throws.
	 */
	public boolean isLauncherInstalled(Context context)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			return getAllPackages().contains(LAUNCHER_PACKAGE_);
		}
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(LAUNCHER_PACKAGE_, PackageManager.GET_META_DATA);
			return pi != null && pi.applicationInfo != null && pi.applicationInfo.enabled;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Sends an explicit intent to the launcher class, passing this app's package as the "package"
	 * extra, then finishes the activity. If startActivity throws, the error is printed and the
	 * activity stays open.
	 */
	public static void applyTheme(Activity act)
	{
		try
		{
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setClassName(LAUNCHER_PACKAGE_, CLASS_NAME);
			i.putExtra("package", act.getPackageName());
			act.startActivity(i);
			act.finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For an unknown package, returns the current time instead of failing.
	 */
	public long getTime(String pname)
	{
		if (packages.containsKey(pname))
			return packages.get(pname);
		return System.currentTimeMillis();
	}

	/**
	 * Clears the map before querying, so an exception midway leaves it empty or partly filled.
	 * Each activity answering THEME_ACTION_APPLY in the default category adds its package, and
	 * duplicate packages collapse into one key.
	 */
	public void update(Context context)
	{
		packages.clear();
		try
		{
			PackageManager pm = context.getPackageManager();
			Intent mainIntent = new Intent(THEME_ACTION_APPLY);
			mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
			List<ResolveInfo> resolve = pm.queryIntentActivities(mainIntent, PackageManager.GET_RESOLVED_FILTER);
			if (!resolve.isEmpty())
			{
				for (ResolveInfo ri : resolve)
				{
					PackageInfo in = pm.getPackageInfo(ri.activityInfo.packageName, 0);
					long time = in.lastUpdateTime;
					packages.put(ri.activityInfo.packageName, time);
				}
			}
		}
		catch (Exception e)
		{

		}
	}

	public boolean isInstalled(String packageName)
	{
		return packages.keySet().contains(packageName);
	}

	/**
	 * Returns the first column of the first row from the launcher's theme provider. It returns
	 * null when the launcher is not installed, the cursor is empty, or any step throws, including
	 * a null client. The finally block closes the cursor and releases the client on every path.
	 */
	public String getThemePackage(Context context)
	{
		ContentProviderClient client = null;
		Cursor c = null;
		try
		{
			if (!isLauncherInstalled(context))
				return null;
			final Uri URI = Uri.parse("content://" + LAUNCHER_PACKAGE_ + ".theme.provider/theme");
			client = context.getContentResolver().acquireContentProviderClient(URI);
			c = client.query(URI, null, null, null, null);
			if (c != null)
			{
				if (!c.isAfterLast())
				{
					if (c.moveToFirst())
					{
						return c.getString(0);
					}
				}
			}
		}
		catch (Exception e)
		{

		}
		finally
		{
			if (c != null)
				c.close();
			if (client != null)
				client.release();
		}
		return null;
	}

	/**
	 * Returns null when the ".sense" cache file is absent, unreadable, or not a valid JSON object.
	 */
	public JSONObject readResponse(Context context)
	{
		File cDir = context.getCacheDir();
		if (!cDir.exists())
			cDir.mkdirs();
		File file = new File(cDir, ".sense");
		if (file.exists())
		{
			try
			{
				return new JSONObject(readFromFile(file));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Overwrites the same ".sense" file that readResponse parses.
	 */
	public void writeResponse(Context context, String string)
	{
		final File cDir = context.getCacheDir();
		if (!cDir.exists())
			cDir.mkdirs();
		final File file = new File(cDir, ".sense");
		writeToFile(file, string);
	}

	/**
	 * For a ByteArrayInputStream, available() is the full byte count, so one read copies the whole
	 * UTF-8 encoding into the buffer.
	 */
	public void writeToFile(File file, String data)
	{
		try (OutputStream outputStream = new FileOutputStream(file))
		{
			InputStream is = new ByteArrayInputStream(data.getBytes("UTF-8"));
			byte[] buffer = new byte[is.available()];
			is.read(buffer);

			outputStream.write(buffer);
			is.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Joins lines with '\n', so the result always ends with a newline even if the file did not.
	 * Returns null when the file does not exist.
	 */
	public String readFromFile(File file) throws IOException
	{
		if (file.exists())
		{
			StringBuilder sb = new StringBuilder();
			String line;
			BufferedReader br = new BufferedReader(new FileReader(file));

			while ((line = br.readLine()) != null)
			{
				sb.append(line);
				sb.append('\n');
			}
			br.close();
			return sb.toString();
		}
		return null;
	}

	/**
	 * The shared text is the formatted share string with the package name appended directly.
	 * Errors such as having no share target are ignored.
	 */
	public static void shareLauncherTheme(Activity activity, String packageName, String themeName)
	{
		try
		{
			activity.startActivity(Intent.createChooser(getShareIntent(activity,
					activity.getString(R.string.share_launcher_theme, themeName) + packageName),
					activity.getString(R.string.share_)));
		}
		catch (Exception e)
		{

		}
	}

	private static Intent getShareIntent(Activity activity, String linkToApp)
	{
		Intent sendInt = new Intent(Intent.ACTION_SEND);
		sendInt.setType("text/plain");
		sendInt.putExtra(Intent.EXTRA_TEXT, linkToApp);
		return sendInt;
	}

	/**
	 * Tries the market: scheme first. If no activity handles it, opens the web store page instead,
	 * using the same request code, 66.
	 */
	public static void openMarketPackage(Activity activity, String packageName)
	{
		try
		{
			activity.startActivityForResult(
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)), 66);
		}
		catch (Exception e)
		{
			activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)), 66);
		}
	}

	/**
	 * When the market link fails, prefers the theme's own download URL if it is non-empty, and
	 * otherwise uses the web store page.
	 */
	public static void openThemePage(Activity activity, ThemePojo theme)
	{
		try
		{
			activity.startActivityForResult(
					new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + theme.getPackageName())),
					66);
		}
		catch (Exception e)
		{
			if (!theme.getUrlDownload().isEmpty())
			{
				activity.startActivityForResult(
						new Intent(Intent.ACTION_VIEW, Uri.parse(theme.getUrlDownload())), 66);
			}
			else
			{
				activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + theme.getPackageName())),
						66);
			}
		}
	}

	/**
	 * On Android 11 and later, opens the launcher directly, as applyTheme does, and returns. On
	 * earlier versions, or if that attempt throws, shows a dialog whose positive button opens the
	 * model's store page.
	 */
	public static void openLauncherPage(Activity activity, AppModel model)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setClassName(ThemeUtils.LAUNCHER_PACKAGE_, ThemeUtils.CLASS_NAME);
				i.putExtra("package", activity.getPackageName());
				activity.startActivity(i);
				activity.finish();
				return;
			}
		}
		catch (Exception e)
		{
		}
		final String title = activity.getString(R.string.launcher_info1, model.getName());

		final Dialog dialog = new Dialog(activity);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_install_launcher, null);
		dialog.setContentView(view);
		((TextView) view.findViewById(R.id.dialog_title)).setText(title);
		ImageView image = view.findViewById(R.id.image_promo);
		image.setImageResource(R.drawable.launcher_banner);

		view.findViewById(R.id.dialog_negative).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});

		view.findViewById(R.id.dialog_positive).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ThemeUtils.openMarketPackage(activity, model.getPackageName());
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Returns -1 when the package is not found or the lookup fails.
	 */
	public int getVersionCode(Context context, String packageName)
	{
		try
		{
			PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			return pi.versionCode;
		}
		catch (Exception e)
		{

		}
		return -1;
	}

	public static void uninstall(Activity activity, String packageName)
	{
		try
		{
			Uri packageURI = Uri.parse("package:" + packageName);
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			activity.startActivity(uninstallIntent);
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Reports the first theme whose package equals pname, searching the cached response first. If
	 * there is no cache, no match, or an error, it loads themes through RequestServiceImpl and
	 * searches those. If nothing matches or loading fails, reader is never called.
	 */
	public void getThemeByPackage(final Context context, final String pname, final ThemeReader reader)
	{
		try
		{
			JSONObject json = get().readResponse(context);
			if (json != null)
			{
				List<ThemePojo> tList = RequestServiceImpl.get().parseThemesList(json.getJSONArray("themes"));
				for (ThemePojo theme : tList)
				{
					if (theme.getPackageName().equals(pname))
					{
						reader.onTheme(theme);
						return;
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		RequestServiceImpl.get().loadThemes(context.getApplicationContext(), new RequestServiceImpl.IThemeLoadListener()
		{

			@Override
			public void setResult(AppModel result, List<ThemePojo> tList)
			{
				for (ThemePojo theme : tList)
				{
					try
					{
						if (theme.getPackageName().equals(pname))
						{
							reader.onTheme(theme);
							return;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(String message)
			{
			}
		});
	}

	public static interface ThemeReader
	{
		void onTheme(ThemePojo theme);
	}

	public static interface ThemesReader
	{
		void onThemes(AppModel model, List<ThemePojo> themes);
	}

	/**
	 * Side effect: overwrites LAUNCHER_PACKAGE_ and CLASS_NAME. Returns an empty AppModel when the
	 * cache or its launcher entry is missing or cannot be decoded.
	 */
	private AppModel getAppModel(Context context)
	{
		JSONObject json = get().readResponse(context);
		if (json != null)
		{
			try
			{
				String launcherEncode = json.getString("launcher");
				JSONObject launcher = new JSONObject(new String(Base64.decode(launcherEncode, Base64.DEFAULT)));

				LAUNCHER_PACKAGE_ = launcher.getString("packageName");
				CLASS_NAME = launcher.getString("className");
				return new AppModel(launcher);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return new AppModel();
	}

	/**
	 * Returns true when the caller must load from the network, which happens when there is no
	 * cached response or an exception escapes. Returns false once reader has received the cached
	 * results.
	 */
	private boolean getRelatedThemes(final Context context, final ThemePojo theme, final ThemesReader reader)
	{
		try
		{
			// The model passed to reader is the decoded launcher entry, or an empty AppModel when
			// that entry is missing or broken.
			AppModel model = new AppModel();
			JSONObject json = get().readResponse(context);
			if (json != null)
			{
				try
				{
					String launcherEncode = json.getString("launcher");
					JSONObject launcher = new JSONObject(new String(Base64.decode(launcherEncode, Base64.DEFAULT)));

					LAUNCHER_PACKAGE_ = launcher.getString("packageName");
					CLASS_NAME = launcher.getString("className");
					model = new AppModel(launcher);
					System.out.println(launcher.toString(1));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					model = new AppModel();
				}
				// If "themes" is missing or fails to parse, the outer catch returns true, so the
				// network path runs.
				List<ThemePojo> tList = RequestServiceImpl.get().parseThemesList(json.getJSONArray("themes"));
				List<ThemePojo> list = new ArrayList<>();
				for (ThemePojo t : tList)
				{
					// The entry matching the given theme is merged into it (downloads, rating,
					// appended tags) and left out of the list. Installed themes are also excluded.
					if (theme.getPackageName().equals(t.getPackageName()))
					{
						theme.setDownload(t.getDownloads());
						theme.setRating(t.getRating());
						theme.setTags(t.getTag());
					}
					else if (!t.isInstalled())
						list.add(t);
				}
				Collections.sort(list, RequestServiceImpl.getRelatedComparator(theme));
				reader.onThemes(model, list);
				return false;
			}
		}
		catch (Exception e)
		{
		}
		return true;
	}

	/**
	 * The network fallback sorts and passes on the whole loaded list without filtering out
	 * installed themes or the theme itself. On error, it reports an empty list together with the
	 * model read from the cache.
	 */
	public void getRelatedTheme(final Context context, final ThemePojo theme, final ThemesReader reader)
	{
		if (getRelatedThemes(context, theme, reader))
			RequestServiceImpl.get().loadThemes(context, new RequestServiceImpl.IThemeLoadListener()
			{

				@Override
				public void setResult(AppModel result, List<ThemePojo> tList)
				{
					if (tList != null)
					{
						Collections.sort(tList, RequestServiceImpl.getRelatedComparator(theme));
						reader.onThemes(result, tList);
					}
				}

				@Override
				public void onError(String message)
				{
					reader.onThemes(getAppModel(context), new ArrayList<ThemePojo>());
				}
			});
	}
}
