/*
 * Lets the user find nearby Wi-Fi Direct peers, connect to or disconnect from one, and send two
 * mode-change requests to a camera. onCreate builds the device list, the peer listener, the P2P
 * manager and channel, the broadcast receiver with its intent filter, and two confirmation
 * dialogs, and onResume and onPause register and unregister that receiver. Peer lists reach
 * myPeerListListener and replace the adapter's data. A tap on a listed device connects, cancels an
 * invitation or removes the group, depending on the device's status. The mode buttons run
 * AsyncTasks that send a CameraCommand request off the main thread and report success only when
 * the reply contains a fixed marker.
 */
package com.milato.hihz;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.milato.hihz.adapter.AdapterCallback;
import com.milato.hihz.adapter.DeviceListAdapter;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.component.WiFiDirectBroadcastReceiver;
import com.milato.hihz.support.DialogCallback;
import com.milato.hihz.support.DisconnectDialog;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.support.UninvitedDialog;
import com.milato.hihz.utils.NetWorkUtils;

import java.net.URL;

/**
 * 模式切换页面
 */
public class WifiChangeActivity extends FragmentActivity implements View.OnClickListener {
    private String Tag = getClass().getSimpleName();
    private DeviceListAdapter mAdapter = null;
    private RecyclerView rv_device_list = null;

    private DisconnectDialog mDisconnectDialog = null;
    private UninvitedDialog mUninvitedDialog = null;

    private LinearLayout ll_return = null;
    private TextView tv_return_title = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_change_layout);
        ll_return = (LinearLayout) findViewById(R.id.ll_naviview_left);
        ll_return.setOnClickListener(this);
        tv_return_title = (TextView) findViewById(R.id.tv_naviview_left_txt);
        tv_return_title.setText("");
        findViewById(R.id.btn_start_search).setOnClickListener(this);
        findViewById(R.id.btn_stop_search).setOnClickListener(this);
        findViewById(R.id.btn_dvr_ip).setOnClickListener(this);
        findViewById(R.id.btn_android_mode).setOnClickListener(this);
        findViewById(R.id.btn_factory_mode).setOnClickListener(this);


        rv_device_list = (RecyclerView) findViewById(R.id.rv_device_list);
        rv_device_list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DeviceListAdapter(this, null);
        // The device's status picks the action. AVAILABLE connects at once. INVITED asks through
        // mUninvitedDialog, whose confirm calls disconnect() (cancelConnect). CONNECTED asks
        // through mDisconnectDialog, whose confirm calls disconnectDevice() (removeGroup). Any
        // other status, such as FAILED or UNAVAILABLE, does nothing.
        mAdapter.setCallback(new AdapterCallback<WifiP2pDevice>() {
            @Override
            public void onViewClick(WifiP2pDevice item) {
                super.onViewClick(item);
                if (item.status == WifiP2pDevice.AVAILABLE) { //未连接
                    connect(item);
                } else if (item.status == WifiP2pDevice.INVITED) { //已邀请未连接
                    // The null and isShowing checks keep a second tap from re-showing a dialog
                    // that is already open.
                    if (mUninvitedDialog != null && !mUninvitedDialog.isShowing()) {
                        mUninvitedDialog.setContent(item.deviceName);
                        mUninvitedDialog.show();
                    }
                } else if (item.status == WifiP2pDevice.CONNECTED) { //连接
                    if (mDisconnectDialog != null && !mDisconnectDialog.isShowing()) {
                        mDisconnectDialog.setContent(item.deviceName);
                        mDisconnectDialog.show();
                    }
                }

            }
        });
        rv_device_list.setAdapter(mAdapter);
        myPeerListListener = new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                Log.e(Tag, "onPeersAvailable");
                //显示扫描到的设备
                if (WifiChangeActivity.this.isDestroyed()) {
                    return;
                }
                Log.e(Tag, "onPeersAvailable-size=" + peers.getDeviceList().size());
                // Each callback replaces the adapter's whole data set with the latest peer
                // collection rather than merging it.
                mAdapter.setDataSource(peers.getDeviceList());
            }
        };

        manager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        // Passing the main looper makes the channel's listener callbacks run on the UI thread,
        // which is why the ActionListeners below can show Toasts directly.
        channel = manager.initialize(this, getMainLooper(), new WifiP2pManager.ChannelListener() {

            @Override
            public void onChannelDisconnected() {
                Log.e(Tag, "onChannelDisconnected");
            }
        });

        // The receiver takes the manager, channel and peer listener built above, so they must be
        // created before this line.
        receiver = new WiFiDirectBroadcastReceiver(manager, channel, this, myPeerListListener);

        intentFilter = new IntentFilter();
        //看看无线P2P是否可用
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        //请请求对等点
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        //网络连接的状态发生了变化
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        //设备配置的细节改变
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        mDisconnectDialog = new DisconnectDialog(this);
        mDisconnectDialog.setCallback(new DialogCallback<Void>() {
            @Override
            public void onSure() {
                super.onSure();
                disconnectDevice();
            }
        });
        mUninvitedDialog = new UninvitedDialog(this);
        mUninvitedDialog.setCallback(new DialogCallback<Void>() {
            @Override
            public void onSure() {
                super.onSure();
                disconnect();
            }
        });
    }

    /**
     * These are set once in onCreate and used by every P2P call below, so none of them may be
     * called before onCreate has run.
     */
    IntentFilter intentFilter;
    BroadcastReceiver receiver;
    WifiP2pManager.PeerListListener myPeerListListener;
    WifiP2pManager manager;
    WifiP2pManager.Channel channel;

    @Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with unregistration in onPause; both use the same receiver
        // instance, so it must not be replaced between the two calls.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(receiver);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_start_search) {
            boolean isPermissionOK = true;
            // Runtime permission checks exist only from API 23. A result of -1 is
            // PackageManager.PERMISSION_DENIED. If any of the four permissions is missing, they
            // are requested, and this tap does not start discovery; a later tap after the grant
            // does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == -1 ||
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == -1 ||
                        checkSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == -1 ||
                        checkSelfPermission(Manifest.permission.CHANGE_WIFI_STATE) == -1) {
                    isPermissionOK = false;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE}, 100);
                }
            }
            boolean isCanStartSearch = true;
            // Wi-Fi being off stops the search even when permissions are fine, and it is checked
            // before the permission result is used.
            if (!checkWifiIsEnable()) {
                isCanStartSearch = false;
                Toast.makeText(this, R.string.open_wifi_setting, Toast.LENGTH_LONG).show();
            }
            if (!isCanStartSearch) {
                return;
            }
            if (isPermissionOK) {
                // A disabled location service only triggers a warning; discovery still starts.
                if (!isLocServiceEnable(this)) {
                    Toast.makeText(this, R.string.open_loc_search, Toast.LENGTH_LONG).show();
                }
                discover();
            }
        } else if (v.getId() == R.id.btn_stop_search) {
            stopDiscover();
        } else if (v.getId() == R.id.btn_dvr_ip) {
            // Debug action: logs the Wi-Fi gateway address, then the P2P group owner address.
            // Neither result is shown in the UI.
            onWifiConnected();
            requesConnectInfo();
        } else if (v.getId() == R.id.ll_naviview_left) { //返回
            WifiChangeActivity.this.finish();
        } else if (v.getId() == R.id.btn_android_mode) {
            // Both mode tasks run on the shared pool's executor instead of AsyncTask's default
            // serial executor, so they do not wait behind other AsyncTasks.
            new SetAndroidTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
        } else if (v.getId() == R.id.btn_factory_mode) {
            new SetFactoryTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
        }
    }

    /**
     * discoverPeers only starts the scan. Results come later through the broadcast receiver and
     * myPeerListListener, and both outcomes are only logged.
     */
    public void discover() {
        manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.e(Tag, "discover-onSuccess");
            }

            @Override
            public void onFailure(int reasonCode) {
                Log.e(Tag, "discover-onFailure");
            }
        });
    }

    /**
     * Its listener logs the same "discover" messages as discover(), so logs alone do not tell
     * start from stop.
     */
    public void stopDiscover() {
        manager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.e(Tag, "discover-onSuccess");
            }

            @Override
            public void onFailure(int reasonCode) {
                Log.e(Tag, "discover-onFailure");
            }
        });
    }

    /**
     * Uses WPS push-button setup with only the peer's address. On success it asks for connection
     * info, which just logs the group owner address. A failure shows the framework's reason code
     * in a Toast.
     */
    public void connect(WifiP2pDevice device) {
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        manager.connect(channel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                requesConnectInfo();
            }

            @Override
            public void onFailure(int reason) {
                Log.e(Tag, "connect onFailure=" + reason);
                Toast.makeText(WifiChangeActivity.this, "连接失败code=" + reason + "！", Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Cancels a pending invitation. On success it restarts discovery so the list refreshes; on
     * failure it shows the reason code.
     */
    public void disconnect() {
        manager.cancelConnect(channel, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                Toast.makeText(WifiChangeActivity.this, "断开成功！", Toast.LENGTH_LONG).show();
                discover();
            }

            @Override
            public void onFailure(int reason) {
                Log.e(Tag, "connect onFailure=" + reason);
                Toast.makeText(WifiChangeActivity.this, "断开失败code=" + reason + "！", Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Makes this device a group owner. Only this method's own listener logs the result.
     */
    public void createroup() {
        manager.createGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.e(Tag, "createGroup onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                Log.e(Tag, "createGroup onFailure: " + reason);
            }
        });
    }

    /**
     * Leaves the current P2P group. Unlike disconnect(), it restarts discovery only when the
     * removal fails.
     */
    public void disconnectDevice() {
        manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.i(Tag, "disconnect onSuccess");
                Toast.makeText(WifiChangeActivity.this, "断开成功！", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int reason) {
                Log.e(Tag, "connect onFailure=" + reason);
                Toast.makeText(WifiChangeActivity.this, "断开失败code=" + reason + "！", Toast.LENGTH_LONG).show();
                discover();
            }
        });
    }

    /**
     * Returns false when the system hands back no WifiManager, so the search is blocked rather
     * than attempted.
     */
    private boolean checkWifiIsEnable() {
        WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        }
        return false;
    }

    public void onWifiConnected() {
        WifiManager mWifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            return;
        }
        // A gateway of 0 means DHCP supplied no gateway, so nothing is logged. Otherwise the int
        // address is turned into text by NetWorkUtils.intToIp and logged.
        if (dhcpInfo.gateway != 0) {
            String dvrip = NetWorkUtils.intToIp(dhcpInfo.gateway);
            Log.e(Tag, "dvrip=" + dvrip);
        }

    }

    public void requesConnectInfo() {
        manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {

            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                // groupOwnerAddress is null while no group has formed. The catch keeps that case
                // from crashing the callback, and it only prints the stack trace.
                try {
                    Log.e(Tag, "ip=" + info.groupOwnerAddress.getHostAddress());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        });
    }

    /**
     * 判断定位服务系统设置开关是否打开
     *
     * @return true 打开
     */
    public static boolean isLocServiceEnable(Context context) {
        // Counts location as on if either the GPS or the network provider is enabled, for example
        // GPS off and network on gives true.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * Sends the Android-mode camera command on a background thread and toasts the outcome on the
     * UI thread.
     */
    private class SetAndroidTask extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(URL... urls) {
            // The urls parameter is ignored; the target always comes from CameraCommand. A null
            // URL gives a null result, which onPostExecute treats as failure.
            URL or = CameraCommand.commandAndroidModeUrl();
            if (or != null) {
                return CameraCommand.sendRequest(or);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The request can outlive the activity; returning here avoids showing a Toast for a
            // destroyed activity.
            if (WifiChangeActivity.this.isDestroyed()) {
                return;
            }
            Log.e("milato", "mode result------------------------" + result);
            // The reply is lowercased and its newlines removed before the marker test. For
            // example, a reply split over two lines, "0OK\n0OK", becomes "0ok0ok" and counts as
            // success. An empty or null reply counts as failure.
            if (!TextUtils.isEmpty(result) && result.toLowerCase().replace("\n", "").contains("0ok0ok")) {
                Toast.makeText(WifiChangeActivity.this, R.string.change_android_mode_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(WifiChangeActivity.this, R.string.change_android_mode_failed, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * 切换到factory模式
     */
    private class SetFactoryTask extends AsyncTask<URL, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... urls) {
            URL or = CameraCommand.commandReactivateUrl();
            if (or != null) {
                return CameraCommand.sendRequest(or);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Same destroyed-activity guard as in SetAndroidTask.
            if (WifiChangeActivity.this.isDestroyed()) {
                return;
            }
            Log.e("milato", "mode result------------------------" + result);
            // Uses the same reply test and "0ok0ok" marker as the Android-mode task.
            if (!TextUtils.isEmpty(result) && result.toLowerCase().replace("\n", "").contains("0ok0ok")) {
                Toast.makeText(WifiChangeActivity.this, R.string.change_factory_mode_success, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(WifiChangeActivity.this, R.string.change_factory_mode_failed, Toast.LENGTH_LONG).show();
            }

        }
    }

}
