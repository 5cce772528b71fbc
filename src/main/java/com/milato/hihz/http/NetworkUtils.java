/*
 * Answers connectivity questions through the system ConnectivityManager, always via the
 * application context so that no Activity is held.
 */
package com.milato.hihz.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.milato.hihz.vlc.VLCApplication;

/**
 * Connection state of the phone.
 */
public class NetworkUtils {

    public interface InternetConnectivityListener {
        void onInternetConnectivityChecked(boolean isConnected);
    }

    private static ConnectivityManager cm(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isWifiConnect() {
        // Checks the Wi-Fi link itself, which is true on a camera hotspot even when it has no
        // internet.
        NetworkInfo info = cm(VLCApplication.getAppContext()).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable() {
        // True for whichever network is active, whether or not that network reaches the internet.
        NetworkInfo info = cm(VLCApplication.getAppContext()).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Reports whether the system has validated internet access on the active network. */
    public static void checkInternetConnectivity(Context context, InternetConnectivityListener listener) {
        ConnectivityManager cm = cm(context);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        // VALIDATED is set only after the system's own internet probe passes, so a camera Wi-Fi
        // without internet reports false; the listener is called synchronously on the caller's
        // thread.
        listener.onInternetConnectivityChecked(caps != null
                && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
    }
}
