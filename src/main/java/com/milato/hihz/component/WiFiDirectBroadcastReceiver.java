/*
 * Handles Wi-Fi P2P broadcasts for a host screen: it toasts when P2P becomes available or not,
 * asks the manager for the peer list when peers change, and only logs connection and this-device
 * changes. The manager, channel and peer listener all come from the constructor, and the peer list
 * arrives later through that listener rather than being returned here.
 */
package com.milato.hihz.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;
import android.widget.Toast;

public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

    private String Tag = this.getClass().getSimpleName();
    private WifiP2pManager manager;
    private WifiP2pManager.Channel channel;
    private Activity activity;
    /**
     * Receives the asynchronous result of requestPeers; the receiver never reads the peer list
     * itself.
     */
    WifiP2pManager.PeerListListener myPeerListListener;

    /**
     * Keeps the given references as they are; the receiver must be built with the same channel the
     * manager was initialised with for requestPeers to use it.
     */
    public WiFiDirectBroadcastReceiver(WifiP2pManager manager, WifiP2pManager.Channel channel,
                                       Activity activity, WifiP2pManager.PeerListListener myPeerListListener) {
        super();
        this.manager = manager;
        this.channel = channel;
        this.activity = activity;
        this.myPeerListListener = myPeerListListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // 确定Wi-Fi P2P模式是否可用
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                Toast.makeText(context, "Wifi P2P模式可用", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(context, "Wi-Fi P2P不可用", Toast.LENGTH_LONG).show();
            }
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // 调用WifiP2pManager.requestPeers()以获取
            // Wi-Fi P2P对等列表

            // 请求可用的对等设备。该操作是异步的，并且结果作为 WifiP2pManager.PeerListListener.onPeersAvailable() 回调的 参数提供。
            Log.e(Tag, "WIFI_P2P_PEERS_CHANGED_ACTION");

            // When no manager was supplied, a peers-changed broadcast is only logged and no peer
            // request is made.
            if (manager != null) {
                manager.requestPeers(channel, myPeerListListener);
            }


        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            // 响应 Wi-Fi P2P连接状态发生的更改
            Log.e(Tag, "WIFI_P2P_CONNECTION_CHANGED_ACTION");
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // 响应此设备的Wi-Fi状态发生的更改
            Log.e(Tag, "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
        }
    }
}
