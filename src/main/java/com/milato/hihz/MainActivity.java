/*
 * Hosts the app's four tabs (device, file browser, local files and settings) and reacts to the
 * phone's network state and to the connected dashcam. Lifecycle callbacks and connectivity
 * broadcasts start a throttled chain of commands (mode, record, date, time) and a protocol
 * detection that can swap the pages in tabs 1 and 3, after which the pager adapter is rebuilt.
 * Network changes are passed on to the registered tab fragments. The activity also binds
 * AppService for OTA version data and mirrors OTA download events from a shared observable into a
 * progress dialog. It checks for a newer APK, downloads it and hands it off for install, asking
 * for storage permission where needed.
 */
package com.milato.hihz;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.milato.hihz.Observable.OTADownloadObservable;
import com.milato.hihz.biz.JXWDvrSetInfoParse;
import com.milato.hihz.cgi.DVRHelper;
import com.milato.hihz.common.Command;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.JXWCommand;
import com.milato.hihz.common.Type;
import com.milato.hihz.component.AppService;
import com.milato.hihz.entity.DownloadFileEntity;
import com.milato.hihz.entity.JXWCmdEntity;
import com.milato.hihz.http.DownloadListener;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.http.NetworkUtils;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.support.DvrVersionProgressDialog;
import com.milato.hihz.support.JXWShortTimeTaskPool;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.update.AppBeans;
import com.milato.hihz.protocol.IDeviceProtocol;
import com.milato.hihz.protocol.ProtocolCallback;
import com.milato.hihz.protocol.ProtocolManager;
import com.milato.hihz.update.AppCheckListeners;
import com.milato.hihz.utils.Common;
import com.milato.hihz.utils.PermissionUtils;
import com.milato.hihz.utils.RequestPermission;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;
import com.milato.hihz.vlc.VLCInstance;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import okhttp3.Call;

import org.simple.eventbus.EventBus;

public class MainActivity extends AppCompatActivity implements Observer {

    private static final String TAG = "HIHZ";

    private TabLayout mTabLayout = null;
    private ViewPager mViewPager = null;
    /**
     * Parallel to TAB_TITLES and TAB_FRAGMENTS: index i of each array describes the same tab, so
     * all three must keep the same order and the same length of 4.
     */
    final int[] TAB_ICONS = new int[]{R.drawable.tab_device,R.drawable.tab_browser,
                                        R.drawable.tab_local,R.drawable.tab_user};
    final int[] TAB_TITLES = new int[]{R.string.menu_device,R.string.menu_browser,
                                        R.string.menu_local,R.string.menu_settings};
    /**
     * These are the default file and settings pages; showDvrPages replaces these fields with new
     * instances when it falls back from a protocol's pages.
     */
    Fragment mFileBrowserFragment = new NewFileBrowserFragment();
    Fragment mSettingsFragment = new SettingsFragment();
    Fragment mJXWFileFragment = new JXWFileFragment();
    Fragment mJXWSettingFragment = new JXWSettingFragment();
    /**
     * Only entries 1 and 3 are replaced here (by showDvrPages, jxwConnectDvr and
     * originConnectDvr); entry 0 stays a DeviceFragment, which the code casts to. The adapter
     * reads this array on every getItem and getCount call.
     */
    Fragment[] TAB_FRAGMENTS = {new DeviceFragment(), mFileBrowserFragment,
                                    new LocalFilesFragment(), mSettingsFragment};


    /**
     * Set once the update dialog has been shown, so later onStart calls in this activity instance
     * don't show it again; nothing here resets it.
     */
    private boolean isShowUpdate = false;
    private AppService mAppService = null;
    private ServiceConnection mConnection = null;
    private Intent mIntent = null;
    private DvrVersionProgressDialog downloadDialog = null;
    /**
     * Set on Type_Failed and cleared on Type_Start, so a failed OTA download keeps its dialog open
     * through the final Type_AllFinish event.
     */
    private boolean otaFailed = false;
    private DecimalFormat format = null;

    /**
     * Public and static so other classes can read it; the connectivity receiver sets it to false
     * whenever the active network is not Wi-Fi.
     */
    public static boolean isConnected = false;
    private MyViewPagerAdapter mAdapter = null;

    private SimpleDateFormat mFormat1 = null;     //年月日模板
    private SimpleDateFormat mFormat2 = null;     //时分秒模板

    private long lastModeTime = 0L;       //最近一次模式切换的时间
    private long lastDeviceTime = 0L;       //最近一次设备连接的时间
    private boolean isJXWDevice = false;

    //返回两次退出程序
    private long mExitTime;

    /**
     * @breif android新版本升级
     */
    ProgressDialog progressDialog;
    // 新版本APP本地下载路径
    String newApkPath;

    /**
     * Order matters here. The storage roots in Config are set before the tabs are built, and
     * netSateListener is created before any listener is registered, because
     * registerNetWorkStateChangeListener adds to it without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // SDK_INT above 28 means Android 10 or later, where files go under the app-specific
        // external directory; older versions use the root of shared external storage. Both roots
        // end with a separator, so callers can append names directly.
        if (Build.VERSION.SDK_INT>28){
            Config.SDCARD_ROOT = this.getExternalFilesDir(null).getAbsolutePath() + File.separator;
            Config.FILE_ROOT = this.getExternalFilesDir(null).getAbsolutePath() + File.separator+"HiDvr" + File.separator;
        }else{
            Config.SDCARD_ROOT = Environment
                    .getExternalStorageDirectory().getPath() + File.separator;
            Config.FILE_ROOT = Environment.getExternalStorageDirectory().getPath()
                    + File.separator + "HiDvr" + File.separator;
        }

        // These two formats build the date and time strings that synchDate and synchTime send,
        // using the default locale and time zone.
        mFormat1 = new SimpleDateFormat("yyyy-MM-dd");
        mFormat2 = new SimpleDateFormat("HH:mm:ss");

        initViews();

        netSateListener = new ArrayList<>();
        // Tabs 0, 1 and 3 receive network changes; tab 2 (LocalFilesFragment) is not registered.
        // Each cast throws ClassCastException if that fragment does not implement
        // NetWorkStateChangeListener.
        registerNetWorkStateChangeListener((NetWorkStateChangeListener)TAB_FRAGMENTS[0]);
        registerNetWorkStateChangeListener((NetWorkStateChangeListener)TAB_FRAGMENTS[1]);
        registerNetWorkStateChangeListener((NetWorkStateChangeListener)TAB_FRAGMENTS[3]);
        registerConnectReceiver();

        Log.d("HiZH", "CONFIGURATION:"+this.getResources().getConfiguration().toString());

        mIntent = new Intent(this,AppService.class);
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                AppService.MyBinder binder = (AppService.MyBinder) service;
                mAppService = binder.getService();
                // The OTA version is prepared only once storage permission is granted; onRestart
                // repeats this check, so a permission granted later still takes effect.
                if (mAppService != null && PermissionUtils.getInstance(VLCApplication.getAppContext()).getStoragePermissionResult()) {
                    mAppService.createOTAVersion();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // BIND_AUTO_CREATE starts AppService if it is not running; the binding is released in
        // onDestroy.
        bindService(mIntent,mConnection, Context.BIND_AUTO_CREATE);

        // Always one decimal and at least one integer digit; for example, 0.5 MB shows as "0.5"
        // and 12 MB as "12.0".
        format = new DecimalFormat("#0.0");
        downloadDialog = new DvrVersionProgressDialog(this);
        // Registers with the shared OTA observable so that update() receives download events;
        // onDestroy removes it, so the singleton stops holding this activity.
        OTADownloadObservable.getInstance().addObserver(this);

    }

    /**
     * If Wi-Fi is connected and the "standby" preference is true, asks the DVR to record again and
     * clears the flag. After that, protocol detection runs again every time the activity comes to
     * the front.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG,"onResume");
        if (NetworkUtils.isWifiConnect() &&
                (Boolean)SPUtils.get(this,"standby",false)){
            DVRHelper mDVRHelper = new DVRHelper();
            mDVRHelper.setCameraRecord(true,false);
            SPUtils.put(this,"standby",false);
        }
        detectDvr();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs only after a stop, so the version is refreshed when the user comes back;
        // mAppService is still null here if the service connection has not come up yet.
        if (mAppService != null && PermissionUtils.getInstance(VLCApplication.getAppContext()).getStoragePermissionResult()) {
            mAppService.createOTAVersion();
        }
        // Posts an empty string under the tag "HZ000114" for any EventBus subscribers of that tag.
        EventBus.getDefault().post("", "HZ000114");
    }

    /**
     * Each start sends the throttled mode change to the DVR. Then, if any network is available, it
     * asks the server for the latest app version.
     */
    @Override
    protected void onStart() {
        super.onStart();
        limitSetChangeMode();
        if(NetworkUtils.isNetworkAvailable()){
            HttpUtils.checkAppUpdate(new AppCheckListeners() {
                @Override
                public void onSuccess(AppBeans result) {
                    try{
                        // Offers an update only when the server's version code is strictly greater
                        // than the installed one. For example, server 12 against installed 11
                        // shows the dialog, but 11 against 11 does not. Any exception here,
                        // including one from a null result, is swallowed and nothing is shown.
                        if (result.getCode() > Common.getAppVersionCode(MainActivity.this)) {
                            if (!isShowUpdate) {
                                isShowUpdate = true;
                                // The result is handled on the UI thread because the dialog must
                                // be built there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //弹框升级功能
                                        showUpdateDialog(result.getContent(), result.getName(), result.getApkUrl());
                                    }
                                });
                            }
                        }
                    }catch (Exception ex){

                    }
                }

                @Override
                public void onFailed() {
                    Log.d("Check", "app check update fail !");
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before super.onDestroy(), so it is not left registered on a
        // destroyed activity.
        if(mConnectReceiver != null){
            unregisterReceiver(mConnectReceiver);
        }
        super.onDestroy();
        if (mConnection != null) {
            unbindService(mConnection);
        }

        OTADownloadObservable.getInstance().deleteObserver(this);
    }

    /**
     * Builds the custom tabs first, then wires the pager and the tab layout both ways: page swipes
     * move the tab indicator, and tab taps move the pager.
     */
    private void initViews(){
        mTabLayout = (TabLayout) findViewById(R.id.tablayout);
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        addTabs(mTabLayout,getLayoutInflater(),TAB_TITLES,TAB_ICONS);


        mAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 4 covers every other page (there are only four), so switching tabs never
        // destroys a page's view.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(mAdapter);

        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int idx) {
                // Config.CURRENT_PAGE_IDX mirrors the selected page for other classes. Entering
                // tab 1 posts the tag "HZ000115" and entering tab 3 posts "HZ000119"; tabs 0 and 2
                // post nothing.
                Config.CURRENT_PAGE_IDX = idx;
                Log.e("hidvr", "idx="+idx);
                if (idx == 1) {
                    EventBus.getDefault().post("", "HZ000115");
                } else if (idx == 3) {
                    EventBus.getDefault().post("", "HZ000119");
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        mTabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
    }

    /**
     * Adds one custom-view tab per title, taking icons[i] for titles[i], so icons must be at least
     * as long as titles.
     */
    private void addTabs(TabLayout tabLayout,LayoutInflater inflater,int[] titles,int[] icons){
        for(int i=0; i<titles.length; ++i){
            TabLayout.Tab tab =  tabLayout.newTab();
            // The view is inflated with a null parent, so its layout params are set by hand to
            // make it fill the tab.
            View customView = inflater.inflate(R.layout.tab_item, null);
            customView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            tab.setCustomView(customView);

            TextView title = (TextView)customView.findViewById(R.id.tab_tv);
            title.setText(titles[i]);

            ImageView img = (ImageView)customView.findViewById(R.id.tab_icon);
            img.setImageResource(icons[i]);

            tabLayout.addTab(tab);
        }
    }

    /**
     * Maps OTA download events onto downloadDialog. Type_Start opens the dialog only if it is not
     * already showing. Progress, Failed and AllFinish act only while it is showing, so events that
     * arrive after the user closes it are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof OTADownloadObservable) {
            if (arg instanceof Integer) {
                int type = (Integer) arg;

                if (type == OTADownloadObservable.Type_Start) {
                    otaFailed = false;
                    if (downloadDialog != null && !downloadDialog.isShowing()) {
                        downloadDialog.setFileName("-");
                        downloadDialog.sendPercent(0, "0/0MB");
                        downloadDialog.show();
                    }
                } else if (type == OTADownloadObservable.Type_Progress) {
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.onError(false);
                        DownloadFileEntity entity = OTADownloadObservable.getInstance().getEntity();
                        if (entity != null) {
                            if (!TextUtils.isEmpty(entity.getFilename())) {
                                downloadDialog.setFileName(entity.getFilename());
                            } else {
                                downloadDialog.setFileName("-");
                            }
                            // A length of zero or less means the size is not known yet, so the
                            // text stays "0/0MB" while the percent still moves.
                            if (entity.getFilelen()>0){

                                double filelen = entity.getFilelen();
                                double crtlen = entity.getCrtlen();
                                // Bytes are turned into MB with one decimal. For example, crtlen
                                // 3,670,016 and filelen 10,485,760 give 3.5 and 10.0, shown as
                                // "3.5/10.0MB".
                                downloadDialog.sendPercent(entity.getPercent(),
                                        format.format(crtlen*1.0 / 1024/1024)+"/"+format.format(filelen*1.0 / 1024/1024)+"MB");
                            }else{
                                downloadDialog.sendPercent(entity.getPercent(),"0/0MB");
                            }
                        }else{
                            downloadDialog.sendPercent(0,"0/0MB");
                        }
                    }
                } else if (type == OTADownloadObservable.Type_Failed) {
                    //文件下载失败
                    otaFailed = true;
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.sendError();
                    }
                } else if (type == OTADownloadObservable.Type_AllFinish) {
                    // a failure stays shown until the user closes the dialog
                    if (downloadDialog != null && downloadDialog.isShowing() && !otaFailed) {
                        downloadDialog.dismiss();
                    }
                }
            }
        }
    }

    private BroadcastReceiver mConnectReceiver;

    /**
     * Every connectivity change reruns the throttled mode change and protocol detection, then
     * tells the listeners whether Wi-Fi is up.
     */
    private void registerConnectReceiver() {
        mConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                    // The active network is read again on each broadcast and kept in netInfo.
                    mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    netInfo = mConnectivityManager.getActiveNetworkInfo();

                    limitSetChangeMode();
                    detectDvr();

                    if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        // Only Wi-Fi is passed on as CONNECTED. A connected mobile network is
                        // reported to the listeners as DISCONNECTED, the same as having no network
                        // at all.
                        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            //wifi开关 的监听
                            onNetworkStateChange(NetworkInfo.State.CONNECTED);

                        } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                            //移动网络开关 的监听
                            isConnected = false;
                            onNetworkStateChange(NetworkInfo.State.DISCONNECTED);
                        }
                    } else {
                        isConnected = false;
                        onNetworkStateChange(NetworkInfo.State.DISCONNECTED);
                        //断开以后 的监听
                    }
                }
            }
        };
        //注册监听
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        this.registerReceiver(mConnectReceiver, filter);
    }

    private ConnectivityManager mConnectivityManager;
    private NetworkInfo netInfo;

    /**
     * Callback for pages that must react to network changes. This activity only ever passes
     * CONNECTED for Wi-Fi or DISCONNECTED otherwise.
     */
    public interface NetWorkStateChangeListener {
        void onChange(NetworkInfo.State state);
    }

    /**
     * Created in onCreate; showDvrPages swaps the default file and settings pages out of and into
     * this list when it rebuilds them.
     */
    private List<NetWorkStateChangeListener> netSateListener;

    public void registerNetWorkStateChangeListener(NetWorkStateChangeListener listener) {
        // Duplicates are not checked, so a listener registered twice is called twice.
        netSateListener.add(listener);
    }

    /**
     * 网络状态监听和切换
     *
     * @param state 1. UNKNOWN      3. CONNECTED
     *              2. CONNECTING   4. DISCONNECTING
     *              5. DISCONNECTED 6. SUSPENDED
     */
    private void onNetworkStateChange(NetworkInfo.State state) {
        // Listeners are called in registration order, with a 200 ms sleep before each, on the main
        // thread that runs the receiver. With the three tabs registered in onCreate, the last
        // listener hears the change about 600 ms later.
        if (netSateListener != null) {
            for (NetWorkStateChangeListener listener : netSateListener) {
                try{
                    Thread.sleep(200);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

                listener.onChange(state);
            }
        }
    }
    private String apkDownLoadUrl = "";
    /**
     * Picks the APK target path and starts downloadAPP with apkDownLoadUrl, which showUpdateDialog
     * set earlier. On API 30 and up no storage permission is asked for; on API 23 to 29 both read
     * and write are needed; below API 23 the download starts at once.
     */
    public void mAPKDownLoadPermission() {

        if (Build.VERSION.SDK_INT >= 23) {
            // The target is "<dir>/DVR/tmp.apk", where dir is the app-specific external directory
            // above API 28 and the shared storage root otherwise. For example, on API 29 with
            // permissions granted, the app-specific directory is used.
            if (Build.VERSION.SDK_INT>=30){
                if (Build.VERSION.SDK_INT>28){
                    apkPath = new File(VLCApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath()+"/DVR").getAbsolutePath()+ "/tmp.apk";
                }else{
                    apkPath = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/DVR").getAbsolutePath() + "/tmp.apk";
                }
                downloadAPP(apkDownLoadUrl, apkPath);
            }else{
                boolean Writepermes = RequestPermission.hasPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                boolean readPermes = RequestPermission.hasPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (Writepermes && readPermes) {
                    if (Build.VERSION.SDK_INT>28){
                        apkPath = new File(VLCApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath()+"/DVR").getAbsolutePath()+ "/tmp.apk";
                    }else{
                        apkPath = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/DVR").getAbsolutePath() + "/tmp.apk";
                    }
                    downloadAPP(apkDownLoadUrl, apkPath);
                } else {
                    // If either permission is missing, both are requested under code 10000;
                    // onRequestPermissionsResult calls this method again once both are granted.
                    RequestPermission.requestPermission(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 10000);
                }
            }

        } else {

            if (Build.VERSION.SDK_INT>28){
                apkPath = new File(VLCApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath()+"/DVR").getAbsolutePath()+ "/tmp.apk";
            }else{
                apkPath = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/DVR").getAbsolutePath() + "/tmp.apk";
            }
            downloadAPP(apkDownLoadUrl, apkPath);
        }
    }


    /**
     * Filled in by mAPKDownLoadPermission just before each download; every branch uses the same
     * tmp.apk name under a DVR folder.
     */
    private String apkPath = "";
    Dialog dialogUpdate = null;

    /**
     * @param msg
     * @param newVersion
     * @bref 显示新版本的更新提示框
     */
    private void showUpdateDialog(String msg, String newVersion, String apkUrl) {
        // The URL is saved first because the confirm button, and any permission grant that arrives
        // later, both reach downloadAPP through mAPKDownLoadPermission, which reads this field.
        // Any earlier dialog is dismissed, so only one is on screen.
        this.apkDownLoadUrl = apkUrl;
        if (dialogUpdate != null) {
            dialogUpdate.dismiss();
            dialogUpdate = null;
        }
        // Not cancelable, so the back key or an outside tap can't close it; only the cancel or
        // download button does.
        dialogUpdate = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.app_update_tips) + "V" + newVersion)
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(R.string.confirm_download, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAPKDownLoadPermission();
                    }
                }).create();
        dialogUpdate.show();
    }

    /**
     * @brief 下载app版本
     * @param apkUrl
     * @param fileDir
     */
    private void downloadAPP(String apkUrl, String fileDir) {
        // Only one progress dialog exists at a time: a showing one is dismissed and replaced. The
        // screen orientation is locked for the download and set back to SCREEN_ORIENTATION_USER on
        // success, failure or cancel.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getString(R.string.dialog_title_tips));
        progressDialog.setMessage(getString(R.string.file_downloading) + "\n" + getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setProgress(0);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        // The returned Call is kept so the cancel button can stop the download; if download
        // returns null, the cancel button only closes the dialog.
        final Call call = HttpUtils.download(apkUrl, fileDir, new DownloadListener() {
            @Override
            public void onSuccess(final String path) {
                Log.d(TAG, " download app success:" + path);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // newApkPath is kept so that onActivityResult with code 10001 can install
                        // the same file later.
                        newApkPath = path;
                        //安装新版本
                        RequestPermission.installApkCheck(MainActivity.this, newApkPath);
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onProgress(long curSize, long totalSize) {
                String f = "Bytes";
                // Scales bytes to KB and then to MB with integer division, keeping current and
                // total in the same unit. For example, 2,621,440 of 5,242,880 bytes becomes 2560
                // of 5120 KB, then 2 of 5 MB. Totals of 1024 or less stay in bytes, and truncation
                // can show 1 of 1 MB before the download ends.
                if (totalSize>1024) {
                    totalSize = totalSize/1024;
                    curSize = curSize/1024;
                    f = "KB";
                }
                if (totalSize>1024) {
                    totalSize = totalSize/1024;
                    curSize = curSize/1024;
                    f = "MB";
                }
                // The bar uses the scaled values, so it still fills in proportion; the number
                // format prints both values followed by the unit.
                progressDialog.setMax((int)totalSize);
                progressDialog.setProgress((int)curSize);
                progressDialog.setProgressNumberFormat("%1d"+"/"+"%2d"+" "+f);
            }

            @Override
            public void onFailed() {
                // On failure the dialog stays open with a failure message, and the user closes it
                // with the cancel button.
                Log.e(TAG, "download app failed !");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage(getString(R.string.down_failed));
                        }
                    }
                });
            }
        });

        // Cancel stops the HTTP call if there is one, restores free rotation and closes the
        // dialog.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.down_cancel)
                , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (call!=null){
                            call.cancel();
                        }
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                        dialog.dismiss();
                    }
                });

        progressDialog.show();
    }

    /**
     * Each request code checks that every result is PERMISSION_GRANTED. Code 10000 retries the APK
     * download, 10003 posts true under the tag "HZ000116", and 10002 posts true under "HZ000117".
     * Any denial shows the storage toast, and an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 10000:
                if (grantResults.length > 0) {
                    boolean grant = true;
                    // The loop stops at the first denial, so one refused permission out of two
                    // counts as a refusal.
                    for (int ret : grantResults) {
                        if (ret != PackageManager.PERMISSION_GRANTED) {
                            grant = false;
                            break;
                        }
                    }
                    if (grant) {
                        mAPKDownLoadPermission();
                    } else {
                        //不授予相关权限

                        Toast.makeText(this, this.getResources().getString(R.string.storage_permission_tip), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                break;
            case 10003:
                if (grantResults.length > 0) {
                    boolean grant = true;
                    for (int ret : grantResults) {
                        if (ret != PackageManager.PERMISSION_GRANTED) {
                            grant = false;
                            break;
                        }
                    }
                    if (grant) {
                        EventBus.getDefault().post(true, "HZ000116");
                    } else {
                        //不授予相关权限
                        Toast.makeText(this, this.getResources().getString(R.string.storage_permission_tip), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                break;
            case 10002:
                if (grantResults.length > 0) {
                    boolean grant = true;
                    for (int ret : grantResults) {
                        if (ret != PackageManager.PERMISSION_GRANTED) {
                            grant = false;
                            break;
                        }
                    }
                    if (grant) {
                        EventBus.getDefault().post(true, "HZ000117");
                    } else {
                        //不授予相关权限
                        Toast.makeText(this, this.getResources().getString(R.string.storage_permission_tip), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Installs the file from the last successful download; newApkPath is still null if no
            // download has finished in this activity instance.
            case 10001:
                Common.installApk(newApkPath);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press is handled, so holding the key does not count as
        // two presses; the press is consumed and goes to exit().
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出
     */
    public void exit() {
        // Quitting needs two back presses within 2000 ms. A first press at t shows the toast and
        // stores t; a second at t+1500 gives 1500, not above 2000, so the app quits, while one at
        // t+2500 only shows the toast again. mExitTime starts at 0, so the first press always
        // shows the toast.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, getString(R.string.confirm_exit_app), Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            // Quitting finishes the activity, releases the shared VLC instance and then kills the
            // whole process.
            finish();
            VLCInstance.get().release();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Finds the protocol the connected dashcam speaks; its file and settings pages take tabs 1
     * and 3. Without a dashcam the HZ pages stay.
     */
    private void detectDvr() {
        // Detection is asynchronous, and both outcomes are moved to the UI thread because
        // showDvrPages touches the pager. A failure is handled exactly like having no dashcam,
        // which brings back the default pages.
        ProtocolManager.get().detect(new ProtocolCallback() {
            @Override
            public void onSuccess(IDeviceProtocol protocol) {
                runOnUiThread(() -> showDvrPages(protocol));
            }

            @Override
            public void onFailure(String msg) {
                runOnUiThread(() -> showDvrPages(null));
            }
        });
    }

    /**
     * Compares page classes rather than instances, so detecting the same protocol again leaves the
     * pager alone. When a swap is needed, a new adapter is set so that the pager calls getItem
     * again for every tab.
     */
    private void showDvrPages(IDeviceProtocol protocol) {
        // Detection can finish after the activity is gone; in that case its fragments are not
        // touched.
        if (isDestroyed()) {
            return;
        }
        // Without a protocol, tabs 1 and 3 use the default pages; with one, they use the
        // protocol's own file and settings pages.
        Fragment file = protocol == null ? mFileBrowserFragment : protocol.getFileFragment();
        Fragment setting = protocol == null ? mSettingsFragment : protocol.getSettingFragment();
        if (TAB_FRAGMENTS[1].getClass() != file.getClass() || TAB_FRAGMENTS[3].getClass() != setting.getClass()) {
            if (protocol == null) {
                // Removed pages can't be added again: their pagers' saved state names child pages that are gone.
                netSateListener.remove(mFileBrowserFragment);
                netSateListener.remove(mSettingsFragment);
                file = mFileBrowserFragment = new NewFileBrowserFragment();
                setting = mSettingsFragment = new SettingsFragment();
                registerNetWorkStateChangeListener((NetWorkStateChangeListener) file);
                registerNetWorkStateChangeListener((NetWorkStateChangeListener) setting);
            }
            // Protocol pages swapped in here are not added to netSateListener, so only the default
            // pages hear network changes.
            TAB_FRAGMENTS[1] = file;
            TAB_FRAGMENTS[3] = setting;
            mAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mAdapter);
        }
        // Only a JXW protocol sets this flag; any other protocol, or none, clears it, and
        // Config.isOtherConnectDvr mirrors it for other classes. The device page is refreshed
        // every time, even when the pages did not change.
        isJXWDevice = protocol != null && protocol.getType() == IDeviceProtocol.Type.JXW;
        Config.isOtherConnectDvr = isJXWDevice;
        ((DeviceFragment) TAB_FRAGMENTS[0]).setJXWConnectedState();
    }

    /**
     * 查询当前连接的设备是否支持JXW指令
     */
    private void jxwConnectDvr() {
        // Sends command 3016 and switches tabs 1 and 3 to the JXW pages when the reply echoes that
        // command. onTaskDoing turns the raw response into the result's object before onResult
        // reads it.
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.getDefaultSetting(3016));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String response, HttpResultBean result) {
                super.onTaskDoing(response, result);
                JXWDvrSetInfoParse parse = new JXWDvrSetInfoParse();
                result.setObj(parse.parseDVRFile(response));
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                if (isDestroyed()) {
                    return;
                }

                // A reply counts only with code 200, a parsed object and cmd 3016; anything else,
                // including a null result, goes to the else branch.
                if (resultBean != null && resultBean.getCode() == 200 && resultBean.getObj() != null
                        && ((JXWCmdEntity) resultBean.getObj()).getCmd() == 3016) { //查询成功
                    isJXWDevice = true;
                    boolean isEqual = true;
                    if (!(TAB_FRAGMENTS[1] instanceof JXWFileFragment)) {
                        TAB_FRAGMENTS[1] = mJXWFileFragment;
                        isEqual = false;
                    }
                    if (!(TAB_FRAGMENTS[3] instanceof JXWSettingFragment)) {
                        TAB_FRAGMENTS[3] = mJXWSettingFragment;
                        isEqual = false;
                    }

                    // The adapter is replaced only when at least one page actually changed; a
                    // repeated success leaves the pager as it is.
                    if (!isEqual) {
                        mAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
                        mViewPager.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }

                    Config.isOtherConnectDvr = true;
                } else {
                    // Leaving a JXW device triggers a check with the other command set, which can
                    // bring back the default pages; a device that was never JXW skips this check.
                    if (isJXWDevice){
                        originConnectDvr();
                    }

                    isJXWDevice = false;
                    Config.isOtherConnectDvr = false;
                }
                // The device page is refreshed after both outcomes.
                if (TAB_FRAGMENTS != null && TAB_FRAGMENTS.length > 0 && TAB_FRAGMENTS[0] instanceof DeviceFragment) {
                    ((DeviceFragment) TAB_FRAGMENTS[0]).setJXWConnectedState();
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * 检测当前连接的设备是否为原有协议的设备
     */
    private void originConnectDvr() {
        // Calls closer than 200 ms apart are dropped. For example, calls at 1000 ms and 1150 ms
        // send one request, while a call at 1201 ms sends a second.
        long currentTime = new Date().getTime();
        if (currentTime - lastDeviceTime <= 200L) {
            return;
        }
        lastDeviceTime = currentTime;
        ShortTimeTask shortTimeTask = new ShortTimeTask(Command.getDefaultSetting(Command.PROPERTY_TIMESTAMP));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onResult(HttpResultBean resultBean) {
                if (isDestroyed()) {
                    return;
                }

                // Any code-200 reply brings back the default pages; the reply body itself is not
                // parsed.
                if (resultBean != null && resultBean.getCode() == 200) {
                    boolean isEqual = true;
                    if (!(TAB_FRAGMENTS[1] instanceof NewFileBrowserFragment)) {
                        TAB_FRAGMENTS[1] = mFileBrowserFragment;
                        isEqual = false;
                    }
                    if (!(TAB_FRAGMENTS[3] instanceof SettingsFragment)) {
                        TAB_FRAGMENTS[3] = mSettingsFragment;
                        isEqual = false;
                    }

                    if (!isEqual) {
                        // Unlike jxwConnectDvr, this sets the existing adapter again rather than
                        // creating a new one.
                        mViewPager.setAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        shortTimeTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * 切换到影像模式
     */
    private void limitSetChangeMode() {
        // Limits setChangeMode to one call per 150 ms, since onStart and every connectivity
        // broadcast can call it close together. For example, calls at 1000 ms and 1100 ms send one
        // command, and a call at 1150 ms sends another.
        long currentTime = new Date().getTime();
        if (currentTime - lastModeTime >= 150L) {
            lastModeTime = currentTime;
            setChangeMode();
        }
    }

    /**
     * 更改当前的工作模式
     */
    private void setChangeMode() {
        // First step of a chain in which each step starts the next only on a code-200 reply:
        // command 3001 with the movie mode value, then setDvrRecord(1), then synchDate, then
        // synchTime. A failure at any step ends the chain there, and every step stops if the
        // activity has been destroyed.
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(3001,
                Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE.getVal()));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String response, HttpResultBean result) {
                super.onTaskDoing(response, result);
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                if (isDestroyed()) {
                    return;
                }

                // Config.JXW_DVR_MODE is updated only after the device replies with code 200.
                if (resultBean != null && resultBean.getCode() == 200) { //更改工作模式成功
                    Config.JXW_DVR_MODE = Type.WIFI_APP_MODE_CMD.WIFI_APP_MODE_MOVIE;
                    setDvrRecord(1);
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * 设置DVR录影状态, 成功后同步日期
     */
    private void setDvrRecord(final int value) {
        // Sends command 2001 with value, which setChangeMode passes as 1. The parsed reply is
        // stored, but onResult checks only the code.
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.setCommandParams(2001, value));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String response, HttpResultBean result) {
                super.onTaskDoing(response, result);
                JXWDvrSetInfoParse parse = new JXWDvrSetInfoParse();
                result.setObj(parse.parseDVRFile(response));
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                if (isDestroyed()) {
                    return;
                }

                if (resultBean != null && resultBean.getCode() == 200) {
                    synchDate();
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * 同步本地日期到 DVR
     */
    private void synchDate() {
        // Sends command 3005 with the local date in yyyy-MM-dd form. Unlike the other steps, it
        // also needs a non-null parsed object before it moves on to the time.
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.getDefaultSetting(3005, mFormat1.format(new Date())));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String response, HttpResultBean result) {
                super.onTaskDoing(response, result);
                JXWDvrSetInfoParse parse = new JXWDvrSetInfoParse();
                result.setObj(parse.parseDVRFile(response));
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                if (isDestroyed()) {
                    return;
                }

                if (resultBean != null && resultBean.getCode() == 200 && resultBean.getObj() != null) {
                    synchTime();
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * 同步本地时间到 DVR
     */
    private void synchTime() {
        // Sends command 3006 with the local time in HH:mm:ss form from mFormat2; this is the last
        // step of the chain, and nothing follows it.
        ShortTimeTask shortTimeTask = new ShortTimeTask(JXWCommand.getDefaultSetting(3006, mFormat2.format(new Date())));
        shortTimeTask.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String response, HttpResultBean result) {
                super.onTaskDoing(response, result);
                JXWDvrSetInfoParse parse = new JXWDvrSetInfoParse();
                result.setObj(parse.parseDVRFile(response));
            }

            @Override
            public void onResult(HttpResultBean resultBean) {
                if (isDestroyed()) {
                    return;
                }

                if (resultBean != null && resultBean.getCode() == 200) {
                    resultBean.getObj();
                }
            }
        });
        shortTimeTask.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Index of the page the pager is showing, from 0 to 3.
     */
    public int getFragmentIdx(){
        return mViewPager.getCurrentItem();

    }
    public Fragment getNowFragment(){

        // Returns the fragment for the current page, or null when the index falls outside the
        // array.
        if (mViewPager.getCurrentItem()>=0 && mViewPager.getCurrentItem()<TAB_FRAGMENTS.length && TAB_FRAGMENTS!=null && TAB_FRAGMENTS.length!=0){
            return TAB_FRAGMENTS[mViewPager.getCurrentItem()];
        }
        return null;
    }

    /**
     * 声明内部类，继承自FragmentPagerAdapter
     */
    private class MyViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Pages come straight from TAB_FRAGMENTS, so a tab's page is swapped by changing its entry
         * and setting a new adapter.
         */
        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return TAB_FRAGMENTS[position];
        }

        @Override
        public int getCount() {
            return TAB_FRAGMENTS.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter reuses a fragment it finds under the tag for this position,
            // which after a swap can be the old page. When that fragment differs from the array
            // entry, the old one is removed and the new one is added under the same tag, so later
            // lookups find the new page.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            //获取标签名称
            String fragmentTag = fragment.getTag();
            if (fragment != getItem(position)) {//当fragment发生改变的时候调用
                //移除旧的fragment
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                //重新获取fragment
                fragment = (Fragment) getItem(position);
                //添加新的fragment并attach
                ft.add(container.getId(), fragment, fragmentTag);
                ft.attach(fragment);
                // Allows the commit even after state has been saved, where commit() would throw;
                // the change can then be lost if the activity is restored.
                ft.commitAllowingStateLoss();
            }
            return fragment;
        }
    }
}
