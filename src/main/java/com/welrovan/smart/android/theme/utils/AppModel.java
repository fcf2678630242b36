package com.welrovan.smart.android.theme.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher app as the catalogue's "launcher" entry describes it; empty when there is no entry.
 */
public class AppModel
{
	private final String packageName, name;

	public AppModel()
	{
		packageName = name = null;
	}

	/**
	 * Throws when either key is missing, so a parsed model always has both values.
	 */
	public AppModel(JSONObject json) throws JSONException
	{
		packageName = json.getString("packageName");
		name = json.getString("name");
	}

	public String getPackageName()
	{
		return packageName;
	}

	public String getName()
	{
		return name;
	}
}
