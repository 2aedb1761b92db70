package net.mivorio.dev260045.app790927;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection. Callers hold no Context, so the application context is taken
 * from the running process.
 */
public final class NetworkState {

    private NetworkState() {
    }

    /** True when the active network is connected. */
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }

    /** True when the active network is a connected Wi-Fi network. */
    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private static NetworkInfo activeNetwork() {
        Context ctx = appContext();
        if (ctx == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * The application context of this process (ActivityThread.currentApplication()), or null before
     * the application exists.
     */
    static Context appContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (app != null) ? ((Context) app).getApplicationContext() : null;
        } catch (Exception e) {
            // No application: callers treat the network as unavailable.
            return null;
        }
    }
}
