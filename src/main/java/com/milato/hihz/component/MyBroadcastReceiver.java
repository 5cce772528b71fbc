/*
 * Listens for connectivity and Wi-Fi P2P broadcasts and turns each matching one into a bare
 * update() call on the ConnectDvrObserable singleton, without reading any intent extras.
 */
package com.milato.hihz.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.milato.hihz.Observable.ConnectDvrObserable;

/**
 * BroadcastReceiver for the networkstatus
 **/
public class MyBroadcastReceiver extends BroadcastReceiver {

    private final String Tag = getClass().getName();
    private WifiManager wifiManager = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The connectivity action is matched case-insensitively, while the four P2P actions must
        // match exactly; any other action is ignored.
        if (action.equalsIgnoreCase(
                ConnectivityManager.CONNECTIVITY_ACTION)
                || WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)
                || WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)
                || WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)
                || WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)
                ) {
            // No state is passed along, so observers have to query the current network state
            // themselves after being notified.
            ConnectDvrObserable.getInstance().update();
        }
    }
}
