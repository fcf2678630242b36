package com.welrovan.smart.android.theme.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the description that an installed theme package ships about itself, in its assets.
 */
public class LocalThemeManager
{
	private static final String DESCRIPTION = "theme.json";

	/**
	 * Returns null when the package or its description is missing or broken.
	 */
	public static ThemePojo getInstalledThemesByPackage(Context context, String packageName)
	{
		try
		{
			// Throws when the package is not installed; every exception in this block ends in
			// null.
			Context theme = context.createPackageContext(packageName, 0);
			InputStream in = theme.getAssets().open(DESCRIPTION);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			// Read as UTF-8; an exception from parsing also returns null.
			return new ThemePojo(out.toString("UTF-8"));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
