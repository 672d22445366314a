/*
 * Value holder pairing an app's display label, package name and icon, set once by the constructor
 * and read through getters, with no setters.
 */
package com.mellavex.bluetooth;

import android.graphics.drawable.Drawable;

/*
 * Holds data for each app
 */
public class AppList {
    private String name;
    private String appPackage;
    /**
     * Unlike the other two fields this has no private modifier, so code in the same package can
     * read it directly.
     */
    Drawable icon;

    public AppList(String name, Drawable icon, String appPackage) {
        this.name = name;
        this.icon = icon;
        this.appPackage = appPackage;
    }

    public String getName() {
        return this.name;
    }

    public String getPackage() {
        return this.appPackage;
    }

    public Drawable getIcon() {
        return this.icon;
    }
}
