/*
 * Thin wrapper over a stored Context that answers permission, package and instant-app questions,
 * each by calls on the Context or its PackageManager. The lookups by package name throw
 * PackageManager.NameNotFoundException when no such package is installed.
 */
package com.google.android.gms.common.p;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;

import androidx.annotation.RecentlyNonNull;

import b.e.l.d;

import com.google.android.gms.common.util.l;

public class b_2 {
    @RecentlyNonNull
    protected final Context a;

    public b_2(@RecentlyNonNull Context context) {
        this.a = context;
    }

    /**
     * Checks the permission for the process making the current IPC call, or for this process when
     * no IPC call is in progress; returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public int a(@RecentlyNonNull String permission) {
        return a.checkCallingOrSelfPermission(permission);
    }

    public int a(@RecentlyNonNull String permission, @RecentlyNonNull String packageName) {
        return a.getPackageManager().checkPermission(permission, packageName);
    }

    @RecentlyNonNull
    public ApplicationInfo a(@RecentlyNonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
        return a.getPackageManager().getApplicationInfo(packageName, flags);
    }

    /**
     * When the caller runs under this app's own uid the answer comes from a_2.a; otherwise, only
     * if l.j() holds, the calling uid is mapped to a package name and that package is checked for
     * being an instant app.
     */
    public boolean a() {
        if (Binder.getCallingUid() == android.os.Process.myUid()) {
            return a_2.a(a);
        }
        if (l.j()) {
            String nameForUid = a.getPackageManager().getNameForUid(Binder.getCallingUid());
            // getNameForUid returns null for an unknown uid, which falls through to false.
            if (nameForUid != null) {
                return a.getPackageManager().isInstantApp(nameForUid);
            }
        }
        return false;
    }

    @RecentlyNonNull
    public PackageInfo b(@RecentlyNonNull String packageName, int flags) throws PackageManager.NameNotFoundException {
        return a.getPackageManager().getPackageInfo(packageName, flags);
    }

    @RecentlyNonNull
    public CharSequence b(@RecentlyNonNull String packageName) throws PackageManager.NameNotFoundException {
        return a.getPackageManager().getApplicationLabel(a.getPackageManager().getApplicationInfo(packageName, 0));
    }

    @RecentlyNonNull
    public d<CharSequence, Drawable> c(@RecentlyNonNull String packageName) throws PackageManager.NameNotFoundException {
        ApplicationInfo applicationInfo = a.getPackageManager().getApplicationInfo(packageName, 0);
        return d.a(a.getPackageManager().getApplicationLabel(applicationInfo),
                a.getPackageManager().getApplicationIcon(applicationInfo));
    }
}
