package com.fenrivel.hulovpn.ui.model;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.text.Collator;

/**
 * One installed application in a selectable list. The constructor loads the label and icon from
 * the PackageManager once and keeps them. selected is a mutable flag for the caller.
 */
public class SelectedApplicationItem implements Comparable<SelectedApplicationItem>{
    public boolean selected;
    public String packageName;
    private final ApplicationInfo info;
    public final String name;
    public final Drawable icon;

    public SelectedApplicationItem(PackageManager pm, ApplicationInfo info) {
        this.info = info;
        this.packageName = info.packageName;
        this.name = info.loadLabel(pm).toString();
        this.icon = info.loadIcon(pm);
    }

    /**
     * Falls back to the package name when the loaded label is null or empty.
     */
    public String getShowName() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return packageName;
    }


    @Override
    public String toString() {
        return packageName;
    }

    @Override
    public int compareTo(SelectedApplicationItem o) {
        // Sorts by package name, through toString, rather than by the display label. The
        // comparison uses a Collator for the default locale.
        return Collator.getInstance().compare(this.toString(),o.toString());
    }
}
