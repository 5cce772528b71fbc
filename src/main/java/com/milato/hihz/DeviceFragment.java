/*
 * Shows whether the phone is linked to a camera device and starts its live preview. Connection
 * state comes from a probe chain: onResume and network changes call requesConnectInfo, which
 * stores the Wi-Fi P2P group owner address in CameraUIConfig and then runs GetTimeStamp. A valid
 * timestamp reply marks the device connected, syncs its clock and reads its model name.
 * identifyDvrTypeForSG09 or GetCameraCountTask may then refine that model, which is saved under
 * "device_type" in SPUtils and in VLCApplication. The static MainActivity.isConnected flag is
 * shared with the activity and drives which buttons show, and the preview button picks a player by
 * protocol type or first asks the device for its stream address.
 */
package com.milato.hihz;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.Observable.ConnectDvrObserable;
import com.milato.hihz.Observable.HttpResultObservable;
import com.milato.hihz.biz.JXWLivingXmlParse;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.JXWCommand;
import com.milato.hihz.common.Type;
import com.milato.hihz.component.MyBroadcastReceiver;
import com.milato.hihz.entity.JXWLivingEntity;
import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.protocol.ProtocolManager;
import com.milato.hihz.sgk.SGKPreviewActivity;
import com.milato.hihz.socket.SocketPreviewActivity;
import com.milato.hihz.yz.YZPreviewActivity;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.NetworkUtils;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.support.DvrBiz;
import com.milato.hihz.support.JXWShortTimeTaskPool;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.AppUtils;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.WxShareUtils;
import com.milato.hihz.vlc.VLCApplication;

import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import tw.com.a_i_t.IPCamViewer.CameraUIConfig;

/**
 * Fragment that listens for network state changes from MainActivity, observes ConnectDvrObserable
 * and handles clicks on the two text links. Its asynchronous tasks call back into the fragment, so
 * each callback that touches the context first checks that the fragment is still attached.
 */
public class DeviceFragment extends BaseFragment implements MainActivity.NetWorkStateChangeListener, Observer, View.OnClickListener {

    Button previewBtn;

    ImageView helpImage;

    Button connectBtn;

    Button btn_wifi_mode;
    private RelativeLayout rl_device_container = null;

    TextView connectStateTv;

    String connected;
    String disconnected;

    /**
     * Number of failed stream queries in a row in GetRTPS_AV1; it is reset to zero once the retry
     * limit is reached.
     */
    private int sendCount = 0;

    TextView tv_etc_service, tv_etc_inquire;

    /**
     * Receiver for connectivity and Wi-Fi P2P broadcasts; it is registered in onCreateView and
     * unregistered in onDestroy.
     */
    MyBroadcastReceiver mMyBroadcastReceiver = null;
    private IntentFilter filter = null;
    /**
     * P2P manager and channel used by requesConnectInfo; a null manager makes that method do
     * nothing.
     */
    private WifiP2pManager manager = null;
    private WifiP2pManager.Channel channel = null;
    private long previewTime = 0L;

    /**
     * Inflates the layout, caches the two status strings shown by setConnectedState, and sets up
     * the observer, the broadcast receiver and the P2P channel. These must exist before onResume
     * runs requesConnectInfo.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.device_fragment, null);
        initview(view);
        connected = getContext().getResources().getString(R.string.devic_connected);
        disconnected = getResources().getString(R.string.devic_unconnect);

        // Registration is undone in onDestroy; without that the shared observable would keep a
        // reference to a destroyed fragment.
        ConnectDvrObserable.getInstance().addObserver(this);

        mMyBroadcastReceiver = new MyBroadcastReceiver();
        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        // The filter listens for the general connectivity broadcast plus all four P2P state, peer,
        // connection and device-change actions.
        getActivity().registerReceiver(mMyBroadcastReceiver, filter);
        manager = (WifiP2pManager) getActivity().getSystemService(Context.WIFI_P2P_SERVICE);
        // Passing the main looper makes the channel deliver its listener callbacks, including the
        // connection info used by requesConnectInfo, on the UI thread.
        channel = manager.initialize(getActivity(), Looper.getMainLooper(), new WifiP2pManager.ChannelListener() {

            @Override
            public void onChannelDisconnected() {

            }
        });


        return view;
    }


    /**
     * Finds the views and wires the click handlers. The two text links are optional in the layout,
     * so a listener is attached only when the view exists.
     */
    private void initview(View view) {
        previewBtn = view.findViewById(R.id.setting_btn_preview);
        previewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The protocol type from ProtocolManager takes precedence: YZ, SGK and SOCKET each
                // open their own preview activity directly.
                IDeviceProtocol.Type type = ProtocolManager.get().getCurrentType();
                if (type == IDeviceProtocol.Type.YZ) {
                    startActivity(new Intent(getActivity(), YZPreviewActivity.class));
                } else if (type == IDeviceProtocol.Type.SGK) {
                    startActivity(new Intent(getActivity(), SGKPreviewActivity.class));
                } else if (type == IDeviceProtocol.Type.SOCKET) {
                    startActivity(new Intent(getActivity(), SocketPreviewActivity.class));
                } else if (Config.isOtherConnectDvr) {
                    showJXWLiving();
                } else {
                    new GetRTPS_AV1().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                }
            }
        });


        connectBtn = view.findViewById(R.id.setting_btn_connect);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi settings so the user can join the device network by hand;
                // the new state comes back through onChange.
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });

        connectStateTv = view.findViewById(R.id.connect_state);

        helpImage = view.findViewById(R.id.setting_info);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), UserTipsActivity.class);
                startActivity(intent);
            }
        });

        rl_device_container = view.findViewById(R.id.rl_device_container);

        btn_wifi_mode = view.findViewById(R.id.setting_btn_android_mode);
        btn_wifi_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), WifiChangeActivity.class);
                startActivity(intent);
            }
        });

        tv_etc_service = view.findViewById(R.id.tv_etc_service);
        if (tv_etc_service != null) {
            tv_etc_service.setOnClickListener(this);
        }

        tv_etc_inquire = view.findViewById(R.id.tv_etc_inquire);
        if (tv_etc_inquire != null) {
            tv_etc_inquire.setOnClickListener(this);
        }
    }

    /**
     * Requests a Wi-Fi network from the system. When one becomes available, it is made the process
     * default so that later sockets opened by the app use it.
     */
    public void setwifiNet(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest networkRequest = request.build();
            connectivityManager.requestNetwork(networkRequest, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    try {
                        // IllegalStateException from this call is only logged, so a failed binding
                        // leaves the previous default network in place.
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    } catch (IllegalStateException e) {
                        Log.e("DvrApp", "ConnectivityManager.NetworkCallback.onAvailable: ", e);
                    }
                }
            });
        }
    }


    /**
     * Removes the observer and the broadcast receiver added in onCreateView. The receiver is
     * unregistered only when it was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ConnectDvrObserable.getInstance().deleteObserver(this);
        if (mMyBroadcastReceiver != null) {
            getActivity().unregisterReceiver(mMyBroadcastReceiver);
        }
    }


    /**
     * Each time the fragment resumes, the P2P address is queried again and the connection probe
     * runs, so the status reflects the device's current reachability.
     */
    @Override
    public void onResume() {
        super.onResume();
        requesConnectInfo();
    }


    /**
     * When the page becomes visible it redraws from the shared MainActivity.isConnected flag
     * without sending a new probe. The Wi-Fi check only logs.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setConnectedState(MainActivity.isConnected);
            if (NetworkUtils.isWifiConnect()) {
                Log.e("hidvr", "2-----------time");
            }
        }
    }


    /**
     * Callback from MainActivity when the network state changes. States other than CONNECTED and
     * DISCONNECTED are ignored.
     */
    @Override
    public void onChange(NetworkInfo.State state) {
        // With no P2P address recorded yet, the P2P info is fetched first. That path ends in the
        // same timestamp probe, so the CONNECTED case is covered either way.
        if (TextUtils.isEmpty(CameraUIConfig.getP2pIp())) {
            requesConnectInfo();
        } else {
            if (state == NetworkInfo.State.CONNECTED) {
                Log.e("hidvr", "3-----------time");
                limitTimeStamp();
            }
            if (state == NetworkInfo.State.DISCONNECTED) {
                setConnectedState(false);
            }
        }
    }

    /**
     * Records the state and redraws the status text, container selection and button visibility on
     * the UI thread. It can be called from task callbacks.
     */
    private void setConnectedState(final boolean isConnectedState) {
        // The shared flag is written before the null check, so the state is kept even when the
        // view is not ready to be updated.
        MainActivity.isConnected = isConnectedState;
        if(getActivity() == null || connectStateTv == null){
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The display ORs three sources, so setConnectedState(false) still shows
                // "connected" when Config.isOtherConnectDvr is true or ProtocolManager reports a
                // connection. Only when all three are false do the connect button and
                // "disconnected" text appear.
                boolean isConnectedSuccess = Config.isOtherConnectDvr || MainActivity.isConnected || ProtocolManager.get().isConnected();
                connectStateTv.setText(isConnectedSuccess ? connected : disconnected);
                rl_device_container.setSelected(isConnectedSuccess);
                if (isConnectedSuccess) {
                    connectBtn.setVisibility(View.INVISIBLE);
                    previewBtn.setVisibility(View.VISIBLE);
                } else {
                    connectBtn.setVisibility(View.VISIBLE);
                    previewBtn.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Redraws the status from the current shared flag. This lets callers refresh the display after
     * Config.isOtherConnectDvr or the protocol connection has changed.
     */
    public void setJXWConnectedState() {
        setConnectedState(MainActivity.isConnected);
    }

    /**
     * Observer callback from ConnectDvrObserable; only updates from that observable pass the type
     * check.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof ConnectDvrObserable) {
        }
    }


    /**
     * Handles the two optional text links. Each one opens a mini program through WxShareUtils when
     * AppUtils reports the required app is installed; otherwise it shows the install tip.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_etc_service) {
            if (AppUtils.getInstance().isWeixinAvilible(getActivity())) {
                // The service link opens a specific page path, while the inquire link below passes
                // an empty path.
                WxShareUtils.openWXSmallApp(getActivity(), "YOUR_MINI_PROGRAM_ID", "pages/ApplicationCard/process/directory1/basic_info");
            } else {
                Toast.makeText(getActivity(), R.string.tip_install_weixin, Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.tv_etc_inquire) {
            if (AppUtils.getInstance().isWeixinAvilible(getActivity())) {
                WxShareUtils.openWXSmallApp(getActivity(), "YOUR_MINI_PROGRAM_ID", "");
            } else {
                Toast.makeText(getActivity(), R.string.tip_install_weixin, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Sends the version command and logs the firmware version prefix. It returns early when the
     * fragment is detached, the HTTP code is not 200 or the body is empty.
     */
    public void getDvrType() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(CameraCommand.getVersion());
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onPreTask() {
                super.onPreTask();
                try {
                    // Waits 150 ms before the request is sent; an interrupt only prints the stack
                    // trace and the task goes on.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResult(HttpResultBean result) {
                if (isDetached() || result == null || result.getCode() != 200 || TextUtils.isEmpty(result.getResult())) {
                    return;
                }
                // Extracts the value after "FWversion=", with "0.0" passed as the fallback. The
                // log then keeps the text before the first underscore, so "ABC_1.2" would log
                // "ABC".
                String versionResult = CameraCommand.normalParseResult(result.getResult(), "FWversion=", "0.0");

                if (!TextUtils.isEmpty(versionResult)) {
                    Log.e("TAG---", versionResult.split("_")[0]);
                }
            }
        });
        shortTimeTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());

    }

    /**
     * Second probe for devices whose mode line reads "sg09". It reads the firmware version and
     * picks HIDVR_PRO or SG09 as the stored device type.
     */
    private void identifyDvrTypeForSG09() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(CameraCommand.getVersion());
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onResult(HttpResultBean result) {
                // The reply must have code 200, a non-empty body and contain "0ok" in any letter
                // case; indexOf returns -1 when that text is absent. Any other reply leaves the
                // device type unchanged.
                if (result == null || result.getCode() != 200 || TextUtils.isEmpty(result.getResult()) || result.getResult().toLowerCase().indexOf("0ok") <= -1) {
                    return;
                }
                Log.e("hidvr", "sg09type=" + result.getResult());

                // The first line whose key contains "Camera.Menu.FWversion" in any case is used.
                // It counts only when splitting on "=" gives exactly two parts, so
                // "Camera.Menu.FWversion=X" yields "X".
                String[] lines = result.getResult().split(System.getProperty("line.separator"));
                String kefuTye = "";
                if (lines != null && lines.length > 0) {
                    for (String s : lines) {
                        if (s.toLowerCase().indexOf("Camera.Menu.FWversion".toLowerCase()) > -1) {
                            String[] keyValue = s.trim().split("=");
                            if (keyValue.length == 2) {
                                kefuTye = keyValue[1].trim();
                                break;
                            }
                        }
                    }

                }
                // If no line qualifies, kefuTye stays empty and neither type is stored.
                if (!TextUtils.isEmpty(kefuTye)) {
                    // The firmware version tells a Pro device apart from a plain SG09
                    if (kefuTye.toLowerCase().contains("HiDVR_Pro".toLowerCase())) {
                        SPUtils.put(getContext(), "device_type", Type.DeviceType.HIDVR_PRO.getVal());
                        VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HIDVR_PRO);
                    } else {
                        SPUtils.put(getContext(), "device_type", Type.DeviceType.SG09.getVal());
                        VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG09);
                    }
                }
            }

        });
        shortTimeTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());

    }


    /**
     * Asks the P2P framework for the current group info. It stores the group owner's address, or
     * an empty string when there is none, so onChange can tell whether a P2P link is known, and
     * then runs the timestamp probe in every case.
     */
    public void requesConnectInfo() {

        if (manager != null) {
            manager.requestConnectionInfo(channel, new WifiP2pManager.ConnectionInfoListener() {

                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    try {
                        // Every link of the chain is checked because the info, the owner address
                        // or its text form can be null when no group has formed.
                        if (info != null && info.groupOwnerAddress != null && info.groupOwnerAddress.getHostAddress() != null) {
                            Log.e("android---", "ip=" + info.groupOwnerAddress.getHostAddress());
                            CameraUIConfig.setP2pIp(info.groupOwnerAddress.getHostAddress());
                        } else {
                            CameraUIConfig.setP2pIp("");
                        }
                        // The probe runs even when the address was cleared, so the shown state is
                        // still refreshed through GetTimeStamp.
                        limitTimeStamp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Starts the connection and model probe on the shared short-task pool. Its result sets the
     * connected state and the stored device type.
     */
    private void limitTimeStamp() {
        new GetTimeStamp().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Fetches the live address from the device joined through the alternative path and opens
     * JXWPreviewActivity with it. The request runs on its own task pool rather than the shared
     * one.
     */
    private void showJXWLiving() {
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(2019));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String result, HttpResultBean bean) {
                super.onTaskDoing(result, bean);
                // The XML reply is parsed inside onTaskDoing and stored on the result bean, so
                // onResult receives a parsed object and not raw text.
                bean.setObj(new JXWLivingXmlParse().parseDVRFile(result));
            }

            @Override
            public void onResult(HttpResultBean result) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                // A failed request, a missing object or an object of the wrong type all show the
                // same failure toast.
                if (result == null || result.getCode() != 200 || result.getObj() == null || !(result.getObj() instanceof JXWLivingEntity)) {
                    Toast.makeText(getActivity(), R.string.open_living_failed, Toast.LENGTH_LONG).show();
                    return;
                }
                JXWLivingEntity livingEntity = (JXWLivingEntity) result.getObj();
                // An entity with no live link also counts as a failure; otherwise the link and the
                // "jxw" type are passed to the player.
                if (!TextUtils.isEmpty(livingEntity.getMovieLiveViewLink())) {
                    Intent intent = new Intent(getActivity(), JXWPreviewActivity.class);
                    intent.putExtra("url", livingEntity.getMovieLiveViewLink());
                    intent.putExtra("type", "jxw");
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), getContext().getString(R.string.open_living_failed), Toast.LENGTH_LONG).show();
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Queries the device's preview stream mode and turns it into a stream address for
     * PreviewActivity. A null reply falls back to the last saved address or retries.
     */
    private class GetRTPS_AV1 extends AsyncTask<URL, Integer, String> {
        String targetIP;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The camera IP is read once on the UI thread before the request, so every URL built
            // in onPostExecute uses the address that was current when the task started.
            targetIP = CameraCommand.getCameraIp();
        }

        @Override
        protected String doInBackground(URL... params) {
            String result = null;
            URL url;

            url = CameraCommand.commandQueryAV1Url();

            if (url != null) {

                result = CameraCommand.sendRequest(url);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The MJPEG address is the default and stays in use when the mode value is not 1 to 4.
            // In that case no activity is opened at all.
            String liveStreamUrl = "http://" + targetIP + "/cgi-bin/liveMJPEG";
            Log.d("HiHZ", "liveStreamUrl:" + liveStreamUrl);
            int rtspAV1 = 0;
            if (result != null) {
                try {
                    String resultAV1 = result.split("Camera.Preview.RTSP.av=")[1];
                    resultAV1 = resultAV1.split(System.getProperty("line.separator"))[0];
                    // A reply without the key throws on the [1] index, and a non-numeric value
                    // throws NumberFormatException. Both are caught below.
                    rtspAV1 = Integer.valueOf(resultAV1);
                    switch (rtspAV1) {
                        case 1:
                            liveStreamUrl = "rtsp://" + targetIP + "/liveRTSP/av1";
                            break;
                        case 2:
                            liveStreamUrl = "rtsp://" + targetIP + "/liveRTSP/v1";
                            break;
                        case 3:
                            liveStreamUrl = "rtsp://" + targetIP + "/liveRTSP/av2";
                            break;
                        case 4:
                            liveStreamUrl = "rtsp://" + targetIP + "/liveRTSP/av4";
                            break;

                    }


                    // Only a known mode stores the address under "live_url", which the null-reply
                    // branch later reuses, and then opens the player with type "milato".
                    if (rtspAV1 == 1 || rtspAV1 == 2
                            || rtspAV1 == 3 || rtspAV1 == 4) {
                        SPUtils.put(getActivity(), "live_url", liveStreamUrl);
                        Intent intent = new Intent(getActivity(), PreviewActivity.class);
                        intent.putExtra("url", liveStreamUrl);
                        intent.putExtra("type", "milato");
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    // Any parse failure re-enables the preview button and opens nothing.
                    e.printStackTrace();
                    previewBtn.setEnabled(true);
                }
            } else {
                // A null reply means the device did not answer, so a previously saved address is
                // used if one exists.
                String urlStr = (String) SPUtils.get(getActivity(), "live_url", "");
                if (!TextUtils.isEmpty(urlStr)) {
                    Intent intent = new Intent(getActivity(), PreviewActivity.class);
                    intent.putExtra("url", urlStr);
                    intent.putExtra("type", "milato");
                    startActivity(intent);
                    // Opening the player from a saved address also finishes the host activity.
                    getActivity().finish();

                } else {
                    // Post-increment compares the old count. The first three null replies (counts
                    // 0, 1 and 2) each start a new task, and the fourth finds 3, resets the
                    // counter and shows the "disconnected" toast. That makes four requests in all.
                    if (sendCount++ >= 3) {
                        sendCount = 0;
                        previewBtn.setEnabled(true);
                        Toast.makeText(getActivity(), disconnected, Toast.LENGTH_SHORT).show();
                    } else {
                        new GetRTPS_AV1().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                    }

                }
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Asks the device how many cameras it has and stores A60FR for a dual-camera reply or A60
     * otherwise. It runs when the mode name is missing or unknown.
     */
    private class GetCameraCountTask extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            String result = null;
            URL url;
            url = CameraCommand.commandCameraGetMidTotal();
            if (url != null) {
                result = CameraCommand.sendRequest(url);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips the update once the fragment is detached or has no context.
            if (isDetached() || getContext() == null) {
                return;
            }
            Log.e("DvrApp", result + "");
            // The raw reply, even null, is published to HttpResultObservable under
            // "REQUEST_DVR_CAMERA_COUNT" before any parsing.
            HttpResultObservable.getInstance().update("REQUEST_DVR_CAMERA_COUNT", result);
            if (!TextUtils.isEmpty(result)) {
                // An empty reply leaves the stored type as it was. A reply without the
                // PROPERTY_MID_TOTAL key still stores A60, because isDual stays false.
                String[] resultArr = result.split(CameraCommand.PROPERTY_MID_TOTAL + "=");
                boolean isDual = false;
                if (resultArr.length > 1) {
                    String[] values = resultArr[1].split(System.getProperty("line.separator"));
                    // Dual means the first line after the key contains the character "2". For
                    // example "=2" gives A60FR and "=1" gives A60.
                    isDual = values.length > 0 && values[0].indexOf("2") > -1;
                }
                if (isDual) {
                    SPUtils.put(getContext(), "device_type", Type.DeviceType.A60FR.getVal());
                    VLCApplication.getAppContext().setDeviceType(Type.DeviceType.A60FR);
                } else {
                    SPUtils.put(getContext(), "device_type", Type.DeviceType.A60.getVal());
                    VLCApplication.getAppContext().setDeviceType(Type.DeviceType.A60);
                }
            }
        }
    }

    /**
     * Connection probe: asks for the device timestamp. A valid reply marks the device connected,
     * syncs its clock and maps the reported mode name to a stored device type.
     */
    private class GetTimeStamp extends AsyncTask<URL, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(URL... params) {
            String result = null;
            URL url;
            url = CameraCommand.commandTimeStampUrl();
            if (url != null) {
                result = CameraCommand.sendRequest(url);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips the update once the fragment is detached or has no context, so no state or
            // type is written then.
            if (isDetached() || getContext() == null) {
                return;
            }
            // The raw reply, null included, is published under "REQUEST_DVR_TIME" before the
            // connection decision.
            HttpResultObservable.getInstance().update("REQUEST_DVR_TIME", result);
            // The device counts as connected only when the reply contains both "OK" and
            // "MJPEG.TimeStamp"; a null or partial reply shows it as disconnected.
            boolean isConnected = result != null && result.contains("OK") && result.contains("MJPEG.TimeStamp");
            if (isConnected) {
                setConnectedState(true);
                // The clock is synced from the same reply, after the state has been set to
                // connected.
                DVRHelper.syncCameraTime(result);
                if (!TextUtils.isEmpty(result)) {

                    // The "mode" line of the reply names the device model
                    String[] lines = result.split(System.getProperty("line.separator"));
                    // Takes the first line containing "mode" in any case whose split on "=" gives
                    // exactly two parts. The value was trimmed there, so each comparison below
                    // matches regardless of letter case.
                    String kefuTye = null;
                    if (lines != null && lines.length > 0) {
                        for (String s : lines) {
                            if (s.toLowerCase().indexOf("mode".toLowerCase()) > -1) {
                                String[] keyValue = s.trim().split("=");
                                if (keyValue.length == 2) {
                                    kefuTye = keyValue[1].trim();
                                    break;
                                }
                            }
                        }

                    }
                    Log.e("android", "dvrMode=" + kefuTye);
                    // Each known name stores its type in both SPUtils and VLCApplication. "sg09"
                    // is resolved further by a firmware query, and "SK-TECH" maps to SG11.
                    if (!TextUtils.isEmpty(kefuTye)) {
                        if (kefuTye.toLowerCase().trim().equalsIgnoreCase("sg09")) {
                            identifyDvrTypeForSG09();
                        } else if (kefuTye.toLowerCase().trim().equalsIgnoreCase("HIDVR_F6".toLowerCase())) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HiDVR_F6.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HiDVR_F6);
                        } else if (kefuTye.toLowerCase().trim().equalsIgnoreCase("hidvr")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HIDVR.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HIDVR);
                        } else if (kefuTye.toLowerCase().trim().equalsIgnoreCase("f6")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.F6.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.F6);
                        } else if (kefuTye.toLowerCase().trim().equalsIgnoreCase("f5")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.F5.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.F5);
                        } else if (kefuTye.toLowerCase().trim().equalsIgnoreCase("hidvr_pro")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HIDVR_PRO.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HIDVR_PRO);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("HLA_MAC")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.SG09_HLA.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG09_HLA);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("LIPSTICK")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HZ_X1.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HZ_X1);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("HS01")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HS01.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HS01);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("HS02")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HS02.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HS02);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("U5e")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.U5e.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.U5e);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("SG09e")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.SG09e.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG09e);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("HS02e")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HS02e.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HS02e);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("HS02te")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HS02te.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HS02te);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("HS03")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HS03.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HS03);
                            // For HS03 and HS03t, the "live" command is sent to the device unless
                            // MainActivity is showing page index 1.
                            if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).getFragmentIdx() != 1) {
                                DvrBiz.getInstance().setParams("live").sendDvrProtocol();
                            }
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("wHIDVR")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.wHIDVR.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.wHIDVR);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("wLIPSTICK")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.wLIPSTICK.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.wLIPSTICK);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("wSG09p")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.wSG09p.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.wSG09p);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("SG09p")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.SG09p.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG09p);
                        }else if (kefuTye.toLowerCase().equalsIgnoreCase("SG09c")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.SG09c.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG09c);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("wF6")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.wF6.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.wF6);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("wAIWAYS")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.wAIWAYS.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.wAIWAYS);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("wINFINITI")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.wINFINITI.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.wINFINITI);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("wEMOTION")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.wEMOTION.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.wEMOTION);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("HIDVR_PROU")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HIDVR_PROU.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HIDVR_PROU);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("HIDVR_PROUE")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HIDVR_PROUE.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HIDVR_PROUE);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("HS02t")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HS02t.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HS02t);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("U5a")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.U5a.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.U5a);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("SG09a")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.SG09a.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG09a);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("HS03t")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HS03t.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HS03t);
                            if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).getFragmentIdx() != 1) {
                                DvrBiz.getInstance().setParams("live").sendDvrProtocol();
                            }
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("F6a")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.F6a.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.F6a);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("SK-TECH")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.SG11.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG11);
                        } else if (kefuTye.toLowerCase().equalsIgnoreCase("HIDVRa")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.HIDVRa.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.HIDVRa);
                        }else if (kefuTye.toLowerCase().equalsIgnoreCase("SG09ch")) {
                            SPUtils.put(getContext(), "device_type", Type.DeviceType.SG09ch.getVal());
                            VLCApplication.getAppContext().setDeviceType(Type.DeviceType.SG09ch);
                        } else {
                            // An unrecognised mode name, or a missing one in the branch below,
                            // falls back to the camera-count query to choose between A60 and
                            // A60FR.
                            new GetCameraCountTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                        }
                    } else {
                        new GetCameraCountTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                    }
                } else {
                    new GetCameraCountTask().executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                }
            } else {
                // A failed probe clears the shared flag. The display still shows "connected" if
                // either of the other sources ORed in setConnectedState reports a connection.
                setConnectedState(false);
            }
        }
    }

}
