/*
 * Holds one theme entry read from a JSON object, along with that original object, whose indented
 * text toString and toJSonString return. The constructor reads the required fields with getX
 * calls, so a missing key throws JSONException and no object is built. Optional fields fall back
 * to defaults. The id decides the ResourceType. Download count, rating and tags stay mutable so
 * cached server data can be merged in later. isInstalled depends on the package map in the
 * ThemeUtils singleton.
 */
package com.welrovan.smart.android.theme.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemePojo
{

	public static final String KEY_ID = "id";
	public static final String KEY_NAME = "name";
	public static final String KEY_TIME = "time";

	public static final String KEY_RATING = "rating";
	public static final String KEY_DOWNLOADS = "downloads";
	public static final String KEY_PACKAGE = "packageName";
	public static final String KEY_DL_LINK = "urlDownload";
	public static final String KEY_THUMB = "urlThumb";
	public static final String KEY_SCREEN = "screens";
	public static final String KEY_TAGS = "tags";
	public static final String KEY_VERSION = "version";

	public static final String KEY_PROMO = "promo";
	public static final String KEY_ICON = "icon";

	private final long id, time;
	private long downloads;

	private final int version;
	private final String name, packageName, urlDownload, urlThumb, urlPromo, urlIcon;
	private float rating;

	private final List<String> tags = new ArrayList<String>();

	private final List<String> screenshots = new ArrayList<String>();

	private JSONObject mJson;

	/**
	 * Where the theme comes from, derived from its id.
	 */
	private ResourceType mType;

	public static enum ResourceType
	{
		TYPE_URL,
		TYPE_LOCAL,
		TYPE_RESOURCE;
	}

	public ThemePojo(JSONObject json) throws JSONException
	{
		mJson = json;
		// A missing version or id defaults to 1, and an id of 1 is classified below as TYPE_URL.
		version = json.optInt(KEY_VERSION, 1);
		id = json.optLong(KEY_ID, 1);
		name = json.getString(KEY_NAME);
		time = json.getLong(KEY_TIME);

		// optDouble yields NaN when the key is absent, so the rating can be NaN.
		rating = (float) json.optDouble(KEY_RATING);
		packageName = json.getString(KEY_PACKAGE);
		downloads = json.getLong(KEY_DOWNLOADS);
		// optString returns an empty string when the key is missing, and openThemePage relies on
		// this through isEmpty.
		urlDownload = json.optString(KEY_DL_LINK);
		urlThumb = json.getString(KEY_THUMB);

		urlIcon = json.optString(KEY_ICON, "");
		urlPromo = json.optString(KEY_PROMO, "");

		// Maps an id of -1 to a bundled resource, 0 to a local theme, and any other value (for
		// example 5) to a URL theme.
		if (id == -1)
			mType = ResourceType.TYPE_RESOURCE;
		else if (id == 0)
			mType = ResourceType.TYPE_LOCAL;
		else
			mType = ResourceType.TYPE_URL;

		// Both arrays are required: getJSONArray throws if either is missing, as does getString on
		// a non-string element.
		JSONArray array = json.getJSONArray(KEY_SCREEN);
		for (int i = 0; i < array.length(); i++)
		{
			screenshots.add(array.getString(i));
		}
		array = json.getJSONArray(KEY_TAGS);
		for (int i = 0; i < array.length(); i++)
		{
			tags.add(array.getString(i));
		}
	}

	public void setDownload(long download)
	{
		this.downloads = download;
	}

	/**
	 * Appends to the existing tags rather than replacing them, so calling it twice with the same
	 * list stores each tag twice. A null or empty list is ignored.
	 */
	public void setTags(List<String> tags)
	{
		if (tags != null && tags.size() > 0)
			this.tags.addAll(tags);
	}

	public void setRating(float rating)
	{
		this.rating = rating;
	}

	public ThemePojo(String json) throws JSONException
	{
		this(new JSONObject(json));
	}

	/**
	 * Stays false until ThemeUtils.update has filled its package map.
	 */
	public boolean isInstalled()
	{
		return ThemeUtils.get().isInstalled(packageName);
	}

	public boolean isApplied(String currentTheme)
	{
		if (currentTheme == null)
			return false;
		return packageName.equals(currentTheme);
	}

	public ResourceType getType()
	{
		return mType;
	}

	public long getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public int getVersion()
	{
		return version;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public long getDownloads()
	{
		return downloads;
	}

	public long getTime()
	{
		return time;
	}

	public String getUrlDownload()
	{
		return urlDownload;
	}

	public String getUrlThumb()
	{
		return urlThumb;
	}

	/**
	 * Returns the internal list itself, so changes made by the caller also change this object.
	 */
	public List<String> getScreenshots()
	{
		return screenshots;
	}

	public List<String> getTag()
	{
		return tags;
	}

	/**
	 * Indents by 2 spaces, and returns an empty string if serialization fails.
	 */
	public String toJSonString()
	{
		try
		{
			return mJson.toString(2);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public String toString()
	{
		try
		{
			return mJson.toString(2);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return super.toString();
	}

	public String getUrlPromo()
	{
		return urlPromo;
	}

	public String getUrlIcon()
	{
		return urlIcon;
	}

	public float getRating()
	{
		return rating;
	}
}
