package com.welrovan.smart.android.theme;

import android.os.Bundle;

import com.welrovan.smart.android.theme.utils.LocalThemeManager;
import com.welrovan.smart.android.theme.utils.ThemePojo;

/**
 * The start: this theme's page, from the description that the app ships about itself.
 */
public class ThemeDetailActivity extends BaseThemeDetailActivity {

    @Override
    protected void onPreCreate(Bundle bundle) {
    }

    @Override
    protected void onLoaded() {
    }

    @Override
    protected ThemePojo getThemeModel() {
        // The page shows the package it runs in; this is null when that package ships no readable
        // theme.json in its assets.
        return LocalThemeManager.getInstalledThemesByPackage(this, getPackageName());
    }
}
