/*
 * Wraps a Context to ask the package manager about the running app itself.
 */
package common;

import android.content.Context;

// What the package manager says of the app itself.
public class AppWrappers {
    public final Context context;

    public AppWrappers(Context context) {
        this.context = context;
    }

    public static AppWrappers packageManager(Context context) {
        return new AppWrappers(context);
    }

    public boolean isCallerInstantApp() {
        // The no-argument PackageManager.isInstantApp() reports on the calling app and exists from
        // API level 26.
        return context.getPackageManager().isInstantApp();
    }
}
