package io.voodoo.paper2;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as Android does: the manifest's content providers first (Robolectric creates
 * none by itself), then the manifest's launcher activity for the app's package.
 */
public final class AppLaunch {
    // Providers are created once per process; ML Kit keeps what its provider sets up statically.
    private static boolean providersInstalled;

    private AppLaunch() {}

    public static ActivityController<? extends Activity> launcher() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        if (!providersInstalled) {
            providersInstalled = true;
            for (ProviderInfo provider : packageManager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(
                        Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        }
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }
}
