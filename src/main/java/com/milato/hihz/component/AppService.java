/*
 * A bound Android service runs the app's background firmware and log traffic. On creation it sets
 * the storage roots in Config, makes one folder per device model, asks the server for the newest
 * firmware of the model saved in preferences, and queues a download on OTADownloadThread when
 * needed. Bound clients call uploadOTA to post a firmware file over HTTP, DownloadLogFile to fetch
 * a device log, and asyncPutLogFile to push a log to object storage. Worker threads report back
 * through one main-thread Handler, which updates the observables and shows Toasts. A connectivity
 * receiver uploads one saved log file each time a network connects.
 */
package com.milato.hihz.component;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.HttpMethod;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.GeneratePresignedUrlRequest;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.reflect.TypeToken;
import com.milato.hihz.Observable.OTADownloadObservable;
import com.milato.hihz.Observable.UploadObservable;
import com.milato.hihz.R;
import com.milato.hihz.biz.DownloadFilePool;
import com.milato.hihz.biz.OTADownloadThread;
import com.milato.hihz.biz.OTAVersionDB;
import com.milato.hihz.biz.UploadResultCallback;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.common.Config;
import com.milato.hihz.common.Type;
import com.milato.hihz.entity.DownloadFileEntity;
import com.milato.hihz.entity.DvrVersionEntity;
import com.milato.hihz.entity.FileBean;
import com.milato.hihz.entity.OTAVersionBean;
import com.milato.hihz.entity.ResponeXLEntity;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.support.FileRequestBody;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.DeviceTools;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.utils.GsonUtils;
import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.vlc.VLCApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Everything below is set up in onCreate, so no public method should run before the service is
 * created. mHandler, mOss and the receiver are all built there, and onDestroy releases the
 * download thread, the receiver and the timer.
 */
public class AppService extends Service {
    /**
     * Log tag that uploadOTA and the handler use; it is set to the runtime class's simple name.
     */
    public String Tag = this.getClass().getSimpleName();
    /**
     * One model string per supported device variant. Each is the folder name under
     * Config.VERSION_DOWNLOAD_PATH and the otaTypeModel query value sent by getOTAVersionByType.
     * downloadOTAByMode pairs each with the Type.DeviceType constant of the same name, so adding a
     * model means adding a field here, a folder in createOTAVersion and a branch there.
     */
    private String type1 = Type.DvrVersionType.SG09.getVal();
    private String type2 = Type.DvrVersionType.A60.getVal();
    private String type3 = Type.DvrVersionType.A60FR.getVal();
    private String type4 = Type.DvrVersionType.HIDVR.getVal();
    private String type5 = Type.DvrVersionType.F6.getVal();
    private String type6 = Type.DvrVersionType.HIDVR_PRO.getVal();
    private String type7 = Type.DvrVersionType.HiDVR_F6.getVal();
    private String type8 = Type.DvrVersionType.SG09_HLA.getVal();
    private String type9 = Type.DvrVersionType.HZ_X1.getVal();
    private String type10 = Type.DvrVersionType.HS01.getVal();
    private String type11 = Type.DvrVersionType.HS02.getVal();
    private String type12 = Type.DvrVersionType.HS03.getVal();
    private String type13 = Type.DvrVersionType.F5.getVal();
    private String type14 = Type.DvrVersionType.wHIDVR.getVal();
    private String type15 = Type.DvrVersionType.wLIPSTICK.getVal();
    private String type16 = Type.DvrVersionType.wSG09p.getVal();
    private String type17 = Type.DvrVersionType.SG09p.getVal();
    private String type18 = Type.DvrVersionType.wF6.getVal();
    private String type19 = Type.DvrVersionType.wAIWAYS.getVal();
    private String type20 = Type.DvrVersionType.wINFINITI.getVal();
    private String type21 = Type.DvrVersionType.wEMOTION.getVal();
    private String type22 = Type.DvrVersionType.HIDVR_PROU.getVal();
    private String type23 = Type.DvrVersionType.HIDVR_PROUE.getVal();
    private String type24 = Type.DvrVersionType.HS02t.getVal();
    private String type25 = Type.DvrVersionType.U5a.getVal();
    private String type26 = Type.DvrVersionType.SG09a.getVal();
    private String type27 = Type.DvrVersionType.HS03t.getVal();
    private String type28 = Type.DvrVersionType.F6a.getVal();
    private String type29 = Type.DvrVersionType.SG11.getVal();
    private String type30 = Type.DvrVersionType.HIDVRa.getVal();
    private String type31 = Type.DvrVersionType.SG09c.getVal();
    private String type32 = Type.DvrVersionType.U5e.getVal();
    private String type33 = Type.DvrVersionType.SG09e.getVal();
    private String type34 = Type.DvrVersionType.HS02e.getVal();
    private String type35 = Type.DvrVersionType.HS02te.getVal();
    private String type36 = Type.DvrVersionType.SG09ch.getVal();



    /**
     * Created in onCreate and returned unchanged by every onBind, so all clients share one binder.
     */
    private MyBinder myBinder = null;
    /**
     * Built in onCreate with the no-argument Handler constructor, so it is bound to the main
     * thread's Looper. OTADownloadThread, DownloadFilePool, OkHttp and the storage SDK all post to
     * it, which keeps observer updates and Toasts on the main thread. It is null until onCreate
     * runs.
     */
    private Handler mHandler = null;
    /**
     * Storage client built in onCreate from the server token provider. asyncPutLogFile needs it,
     * which is why the connectivity receiver is registered only after it exists.
     */
    private OSS mOss = null;
    /**
     * When non-null, each log upload asks the storage service to call this URL with the object
     * name as callback body.
     */
    private String mCallbackAddress = null;
    private ConnectivityManager mConnectivityManager = null;
    /**
     * Last active network seen by the connectivity receiver. It is overwritten on every broadcast.
     */
    private NetworkInfo netInfo=null;
    private BroadcastReceiver mConnectReceiver=null;

    /**
     * Guard that allows one firmware upload at a time. uploadOTA sets it. Only the handler clears
     * it: on a final status in message 261, or when message 262 carries 100 percent or more. While
     * it is true, further uploadOTA calls return at once and report nothing.
     */
    public boolean limitUpload = false;
    /**
     * Default callback for uploads started by the connectivity receiver or by the two-argument
     * asyncPutLogFile.
     */
    private UploadResultCallback uploadResultCallback = null;
    @Override
    public void onCreate() {
        super.onCreate();
        // Above Android 9 the paths go under the app-specific external files directory, which
        // needs no storage permission. Older versions use the shared external storage root. These
        // paths must be set before createOTAVersion on the next lines, because it builds every
        // folder from VERSION_DOWNLOAD_PATH.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
            Config.SDCARD_ROOT = getExternalFilesDir(null).getAbsolutePath() + File.separator;
            Config.VERSION_DOWNLOAD_PATH = VLCApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "HiDvr" + File.separator + "version";
        }
        else {
            // Shared-storage layout: a version folder inside a fixed subfolder of the external
            // storage root. On Android 6 to 9, createOTAVersion writes here only when the write
            // permission is granted.
            Config.VERSION_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getPath() + File.separator + "HiDvr" + File.separator + "version";
            Config.SDCARD_ROOT = Environment.getExternalStorageDirectory().getPath() + File.separator;
        }
        // The binder must exist before any client binds, so it is created before the slower setup
        // steps.
        myBinder = new MyBinder();

        /**创建ota版本目录**/
        createOTAVersion();
        // Central dispatcher. Every background result arrives here as a message code, and only the
        // codes tested below have any effect. Download messages come from OTADownloadThread and
        // DownloadFilePool. Messages 261 and 262 come from uploadOTA, and 272 comes from
        // asyncPutLogFile.
        mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 256 carries no payload and only announces that a download has started.
                if(msg.what== 256) {
                    OTADownloadObservable.getInstance().update(OTADownloadObservable.Type_Start,null);
                }else if(msg.what== 257) {
                    DownloadFileEntity msgEntity = null;
                    if(msg.obj!=null&&msg.obj instanceof DownloadFileEntity){
                        msgEntity = (DownloadFileEntity) msg.obj;
                    }
                    OTADownloadObservable.getInstance().update(OTADownloadObservable.Type_Progress,msgEntity);
                }else if(msg.what== 259) {
                    DownloadFileEntity msgEntity = null;
                    if(msg.obj!=null&&msg.obj instanceof DownloadFileEntity){
                        msgEntity = (DownloadFileEntity) msg.obj;
                    }
                    OTADownloadObservable.getInstance().update(OTADownloadObservable.Type_Failed,msgEntity);
                }else if(msg.what== 258) {
                    OTADownloadObservable.getInstance().update(OTADownloadObservable.Type_AllFinish,null);
                }else if(msg.what== 260){
                    if(msg.obj!=null&&msg.obj instanceof DownloadFileEntity) {
                        DownloadFileEntity fileEntity = (DownloadFileEntity) msg.obj;
                        OTAVersionBean ver = OTAVersionDB.getInstance().getEntityByID(fileEntity.getId());
                        if(ver!=null){
                            ver.setServiceFileLen(new Long(fileEntity.getFilelen()));
                            OTAVersionDB.getInstance().updateEntity(ver);
                        }
                    }
                }else if(msg.what == 261){
                    if(msg.arg1== Type.UploadStatus.SUCCESS.getVal()){
                        UploadObservable.getInstance().setStatus(Type.UploadStatus.SUCCESS);
                        UploadObservable.getInstance().change();
                        limitUpload = false;
                    }else if(msg.arg1 == Type.UploadStatus.FAILED.getVal()){
                        UploadObservable.getInstance().setStatus(Type.UploadStatus.FAILED);
                        UploadObservable.getInstance().change();
                        limitUpload = false;
                    }
                }else if(msg.what == 262){
                    UploadObservable.getInstance().setStatus(Type.UploadStatus.DOING);
                    UploadObservable.getInstance().setPercent(msg.arg1);
                    UploadObservable.getInstance().change();
                    if(msg.arg1>=100){
                        UploadObservable.getInstance().setStatus(Type.UploadStatus.SUCCESS);
                        UploadObservable.getInstance().change();
                        limitUpload = false;
                    }
                }else if(msg.what == 265){
                    if(msg.obj instanceof FileBean){
                        FileBean filebean = (FileBean) msg.obj;
                        Intent intent = new Intent();
                        intent.setAction("com.milato.download_log_finish");
                        sendBroadcast(intent);
                        Toast.makeText(AppService.this,R.string.get_dvr_log_success,Toast.LENGTH_LONG).show();
                    }

                }else if(msg.what == 264){
                    Toast.makeText(AppService.this,R.string.get_dvr_log_failed,Toast.LENGTH_LONG).show();
                }else if(msg.what == 265){
                    Toast.makeText(AppService.this,R.string.upload_dvr_log_success,Toast.LENGTH_LONG).show();
                }else if(msg.what == 264){
                    Toast.makeText(AppService.this,R.string.upload_dvr_log_failed,Toast.LENGTH_LONG).show();
                }else if(msg.what == 272){
                    if(msg.arg1 == 273){
                        Toast.makeText(AppService.this,R.string.upload_dvr_log_success,Toast.LENGTH_LONG).show();
                        if(msg.obj!=null&&msg.obj instanceof String){
                            String path = (String) msg.obj;
                            Log.e(Tag,"path="+path);
                            File f = new File(path);
                            if(f.exists()){
                                f.delete();
                            }
                        }
                    }else if(msg.arg1 == 274){
                        Toast.makeText(AppService.this,R.string.upload_dvr_log_failed,Toast.LENGTH_LONG).show();
                    }
                }else if(msg.what==275){
                    ShortTimeTask task = new ShortTimeTask(CameraCommand.sendDvrProtocol("uploadfw"));
                    task.setCallback(new TaskCallback() {
                        @Override
                        public void onResult(HttpResultBean result) {

                        }
                    });
                    task.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                }else if(msg.what==276){
                    ShortTimeTask task = new ShortTimeTask(CameraCommand.sendDvrProtocol("live"));
                    task.setCallback(new TaskCallback() {
                        @Override
                        public void onResult(HttpResultBean result) {

                        }
                    });
                    task.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
                }
            }
        };
        // Default callback whose methods have empty bodies. Uploads started through it are seen
        // only through handler message 272.
        uploadResultCallback = new UploadResultCallback() {
            @Override
            public void onProgress(long current, long max) {

            }

            @Override
            public void onSucceed(String requestUrl) {

            }

            @Override
            public void onFailed(String error) {

            }
        };
        // The handler is attached before the download thread starts, so every event the thread
        // posts has somewhere to go.
        OTADownloadThread.getInstance().setHandler(mHandler);
        OTADownloadThread.getInstance().startNow();
        // The provider fetches temporary storage credentials from the app server's token endpoint,
        // so no keys are held in the app.
        OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(HttpUtils.getServerUrl() + "/anon/osstoken/get.hz");
        ClientConfiguration conf = new ClientConfiguration();
        // Timeouts are 15 s to connect and 30 s per socket read. At most 5 requests run at once,
        // and each failed request is retried twice.
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(30 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2);
        // The endpoint comes from HttpUtils.getServerUrl under the key oss, with a fixed fallback
        // passed as the second argument.
        mOss = new OSSClient(getApplication(), HttpUtils.getServerUrl("oss", "http://oss-cn-shenzhen.aliyuncs.com"), credentialProvider, conf);
        OSSLog.enableLog();
        // Registered last because the receiver's callback calls asyncPutLogFile, which needs both
        // mOss and mHandler.
        registerConnectReceiver();
    }

    /**创建ota本地文件**/
    public void createOTAVersion() {
        File ota1 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type1 + File.separator);
        File ota2 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type2 + File.separator);
        File ota3 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type3 + File.separator);
        File ota4 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type4 + File.separator);
        File ota5 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type5 + File.separator);
        File ota6 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type6 + File.separator);
        File ota7 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type7 + File.separator);
        File ota8 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type8 + File.separator);
        File ota9 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type9 + File.separator);
        File ota10 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type10 + File.separator);
        File ota11 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type11 + File.separator);
        File ota12 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type12 + File.separator);
        File ota13 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type13 + File.separator);
        File ota14 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type14 + File.separator);
        File ota15 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type15 + File.separator);
        File ota16 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type16 + File.separator);
        File ota17 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type17 + File.separator);
        File ota18 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type18 + File.separator);
        File ota19 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type19 + File.separator);
        File ota20 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type20 + File.separator);
        File ota21 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type21 + File.separator);
        File ota22 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type22 + File.separator);
        File ota23 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type23 + File.separator);
        File ota24 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type24 + File.separator);
        File ota25 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type25 + File.separator);
        File ota26 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type26 + File.separator);
        File ota27 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type27 + File.separator);
        File ota28 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type28 + File.separator);
        File ota29 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type29 + File.separator);
        File ota30 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type30 + File.separator);
        File ota31 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type31 + File.separator);
        File ota32 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type32 + File.separator);
        File ota33 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type33 + File.separator);
        File ota34 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type34 + File.separator);
        File ota35 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type35 + File.separator);
        File ota36 = new File(Config.VERSION_DOWNLOAD_PATH + File.separator + type36 + File.separator);

        // Runtime permission checks exist only from API 23. From API 29 the paths are
        // app-specific, so only this range writes to shared storage under the permission.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            int permissionWrite = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
            if(permissionWrite== PackageManager.PERMISSION_GRANTED){
                if (!ota1.exists()) {
                    ota1.mkdirs();
                }
                if (!ota2.exists()) {
                    ota2.mkdirs();
                }
                if (!ota3.exists()) {
                    ota3.mkdirs();
                }
                if (!ota4.exists()) {
                    ota4.mkdirs();
                }
                if (!ota5.exists()) {
                    ota5.mkdirs();
                }
                if (!ota6.exists()) {
                    ota6.mkdirs();
                }
                if (!ota7.exists()) {
                    ota7.mkdirs();
                }
                if (!ota8.exists()) {
                    ota8.mkdirs();
                }
                if (!ota9.exists()) {
                    ota9.mkdirs();
                }
                if (!ota10.exists()) {
                    ota10.mkdirs();
                }
                if (!ota11.exists()) {
                    ota11.mkdirs();
                }
                if (!ota12.exists()) {
                    ota12.mkdirs();
                }
                if (!ota13.exists()) {
                    ota13.mkdirs();
                }
                if (!ota14.exists()) {
                    ota14.mkdirs();
                }
                if (!ota15.exists()) {
                    ota15.mkdirs();
                }
                if (!ota16.exists()) {
                    ota16.mkdirs();
                }
                if (!ota17.exists()) {
                    ota17.mkdirs();
                }
                if (!ota18.exists()) {
                    ota18.mkdirs();
                }
                if (!ota19.exists()) {
                    ota19.mkdirs();
                }
                if (!ota20.exists()) {
                    ota20.mkdirs();
                }
                if (!ota21.exists()) {
                    ota21.mkdirs();
                }
                if (!ota22.exists()) {
                    ota22.mkdirs();
                }
                if (!ota23.exists()) {
                    ota23.mkdirs();
                }
                if (!ota24.exists()) {
                    ota24.mkdirs();
                }
                if (!ota25.exists()) {
                    ota25.mkdirs();
                }
                if (!ota26.exists()) {
                    ota26.mkdirs();
                }
                if (!ota27.exists()) {
                    ota27.mkdirs();
                }
                if (!ota28.exists()) {
                    ota28.mkdirs();
                }
                if (!ota29.exists()) {
                    ota29.mkdirs();
                }
                if (!ota30.exists()) {
                    ota30.mkdirs();
                }
                if (!ota31.exists()) {
                    ota31.mkdirs();
                }
                if (!ota32.exists()) {
                    ota32.mkdirs();
                }
                if (!ota33.exists()) {
                    ota33.mkdirs();
                }
                if (!ota34.exists()) {
                    ota34.mkdirs();
                }
                if (!ota35.exists()) {
                    ota35.mkdirs();
                }
                if (!ota36.exists()) {
                    ota36.mkdirs();
                }
                    // The version check runs only after the folders exist, because a queued
                    // download is saved into its model's folder.
                    downloadOTAByMode();
            }
        } else {
            if (!ota1.exists()) {
                ota1.mkdirs();
            }
            if (!ota2.exists()) {
                ota2.mkdirs();
            }
            if (!ota3.exists()) {
                ota3.mkdirs();
            }
            if (!ota4.exists()) {
                ota4.mkdirs();
            }
            if (!ota5.exists()) {
                ota5.mkdirs();
            }
            if (!ota6.exists()) {
                ota6.mkdirs();
            }
            if (!ota7.exists()) {
                ota7.mkdirs();
            }
            if (!ota8.exists()) {
                ota8.mkdirs();
            }
            if (!ota9.exists()) {
                ota9.mkdirs();
            }
            if (!ota9.exists()) {
                ota9.mkdirs();
            }
            if (!ota10.exists()) {
                ota10.mkdirs();
            }
            if (!ota11.exists()) {
                ota11.mkdirs();
            }
            if (!ota12.exists()) {
                ota12.mkdirs();
            }
            if (!ota13.exists()) {
                ota13.mkdirs();
            }
            if (!ota14.exists()) {
                ota14.mkdirs();
            }
            if (!ota15.exists()) {
                ota15.mkdirs();
            }
            if (!ota16.exists()) {
                ota16.mkdirs();
            }
            if (!ota17.exists()) {
                ota17.mkdirs();
            }
            if (!ota18.exists()) {
                ota18.mkdirs();
            }
            if (!ota19.exists()) {
                ota19.mkdirs();
            }
            if (!ota20.exists()) {
                ota20.mkdirs();
            }
            if (!ota21.exists()) {
                ota21.mkdirs();
            }
            if (!ota22.exists()) {
                ota22.mkdirs();
            }
            if (!ota23.exists()) {
                ota23.mkdirs();
            }
            if (!ota24.exists()) {
                ota24.mkdirs();
            }
            if (!ota25.exists()) {
                ota25.mkdirs();
            }
            if (!ota26.exists()) {
                ota26.mkdirs();
            }
            if (!ota27.exists()) {
                ota27.mkdirs();
            }
            if (!ota28.exists()) {
                ota28.mkdirs();
            }
            if (!ota29.exists()) {
                ota29.mkdirs();
            }
            if (!ota30.exists()) {
                ota30.mkdirs();
            }
            if (!ota31.exists()) {
                ota31.mkdirs();
            }
            if (!ota32.exists()) {
                ota32.mkdirs();
            }
            if (!ota33.exists()) {
                ota33.mkdirs();
            }
            if (!ota34.exists()) {
                ota34.mkdirs();
            }
            if (!ota35.exists()) {
                ota35.mkdirs();
            }
            if (!ota36.exists()) {
                ota36.mkdirs();
            }
          // Same step as in the permitted branch above, for the API ranges that need no permission
          // check.
          downloadOTAByMode();
        }
    }

    /**
     * Reads the saved device type and requests the newest firmware for the first matching model.
     * Integer.MIN_VALUE is the default when nothing is saved. A value that matches no branch sends
     * no request, so an unrecognised device gets no update check.
     */
    private void downloadOTAByMode() {
        Integer deviceType = (Integer) SPUtils.get(this, "device_type", Integer.MIN_VALUE);
        Log.e("hidvr","type="+deviceType);
        // The saved Integer is unboxed for each comparison. The branch order matters only if two
        // DeviceType values were equal; then the earlier branch wins.
        if (deviceType == Type.DeviceType.SG09.getVal()) {
            getOTAVersionByType(type1);
        } else if (deviceType == Type.DeviceType.A60.getVal()) {
            getOTAVersionByType(type2);
        } else if (deviceType == Type.DeviceType.A60FR.getVal()) {
            getOTAVersionByType(type3);
        } else if (deviceType == Type.DeviceType.HIDVR.getVal()) {
            getOTAVersionByType(type4);
        } else if (deviceType == Type.DeviceType.F6.getVal()) {
            getOTAVersionByType(type5);
        } else if (deviceType == Type.DeviceType.HIDVR_PRO.getVal()) {
            getOTAVersionByType(type6);
        } else if (deviceType == Type.DeviceType.HiDVR_F6.getVal()) {
            getOTAVersionByType(type7);
        } else if (deviceType == Type.DeviceType.SG09_HLA.getVal()) {
            getOTAVersionByType(type8);
        }else if (deviceType == Type.DeviceType.HZ_X1.getVal()) {
            getOTAVersionByType(type9);
        }else if (deviceType == Type.DeviceType.HS01.getVal()) {
            getOTAVersionByType(type10);
        }else if (deviceType == Type.DeviceType.HS02.getVal()) {
            getOTAVersionByType(type11);
        }else if (deviceType == Type.DeviceType.HS03.getVal()) {
            getOTAVersionByType(type12);
        }else if (deviceType == Type.DeviceType.F5.getVal()) {
            getOTAVersionByType(type13);
        }else if (deviceType == Type.DeviceType.wHIDVR.getVal()) {
            getOTAVersionByType(type14);
        }else if (deviceType == Type.DeviceType.wLIPSTICK.getVal()) {
            getOTAVersionByType(type15);
        }else if (deviceType == Type.DeviceType.wSG09p.getVal()) {
            getOTAVersionByType(type16);
        }else if (deviceType == Type.DeviceType.SG09p.getVal()) {
            getOTAVersionByType(type17);
        }else if (deviceType == Type.DeviceType.wF6.getVal()) {
            getOTAVersionByType(type18);
        }else if (deviceType == Type.DeviceType.wAIWAYS.getVal()) {
            getOTAVersionByType(type19);
        }else if (deviceType == Type.DeviceType.wINFINITI.getVal()) {
            getOTAVersionByType(type20);
        }else if (deviceType == Type.DeviceType.wEMOTION.getVal()) {
            getOTAVersionByType(type21);
        }else if (deviceType == Type.DeviceType.HIDVR_PROU.getVal()) {
            getOTAVersionByType(type22);
        }else if (deviceType == Type.DeviceType.HIDVR_PROUE.getVal()) {
            getOTAVersionByType(type23);
        }else if (deviceType == Type.DeviceType.HS02t.getVal()) {
            getOTAVersionByType(type24);
        }else if (deviceType == Type.DeviceType.U5a.getVal()) {
            getOTAVersionByType(type25);
        }else if (deviceType == Type.DeviceType.SG09a.getVal()) {
            getOTAVersionByType(type26);
        }else if (deviceType == Type.DeviceType.HS03t.getVal()) {
            getOTAVersionByType(type27);
        }else if (deviceType == Type.DeviceType.F6a.getVal()) {
            getOTAVersionByType(type28);
        }else if (deviceType == Type.DeviceType.SG11.getVal()) {
            getOTAVersionByType(type29);
        }else if (deviceType == Type.DeviceType.HIDVRa.getVal()) {
            getOTAVersionByType(type30);
        }else if (deviceType == Type.DeviceType.SG09c.getVal()) {
            getOTAVersionByType(type31);
        }else if (deviceType == Type.DeviceType.U5e.getVal()) {
            getOTAVersionByType(type32);
        }else if (deviceType == Type.DeviceType.SG09e.getVal()) {
            getOTAVersionByType(type33);
        }else if (deviceType == Type.DeviceType.HS02e.getVal()) {
            getOTAVersionByType(type34);
        }else if (deviceType == Type.DeviceType.HS02te.getVal()) {
            getOTAVersionByType(type35);
        }else if (deviceType == Type.DeviceType.SG09ch.getVal()) {
            getOTAVersionByType(type36);
        }
    }

    /**
     * Every caller receives the same MyBinder, which hands out this service instance directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    /**
     * Asks the server for the newest firmware of one model and queues a download when the local
     * copy is missing or different. ShortTimeTask first calls onTaskDoing, which parses the JSON
     * into bean.obj, and then onResult. onResult acts only on code 200 with a DvrVersionEntity
     * whose upgradeSwitch is "0".
     */
    private void getOTAVersionByType(String typeModel) {
        /**获取最新版本信息**/
        ShortTimeTask task = new ShortTimeTask(HttpUtils.getServerUrl() + "/anon/version/select_last_one.hz?otaType=2&otaTypeModel=" + typeModel);
        task.setCallback(new TaskCallback() {
            @Override
            public void onResult(HttpResultBean result) {
                if (result != null) {
                    if (result.getCode() == 200) {
                        if (result.getObj() != null && result.getObj() instanceof DvrVersionEntity) {
                            DvrVersionEntity entity = (DvrVersionEntity) result.getObj();
                            if(entity.getUpgradeSwitch().equals("0")){
                                // The database holds one row per model string, and each branch
                                // below fills or refreshes it. The zip path is always <version
                                // root>/<model>/<versionNo>.zip, so each version gets its own file
                                // name.
                                OTAVersionBean ota = OTAVersionDB.getInstance().getEntityByType(entity.getOtaTypeModel());
                                boolean needDownLoad = true;
                                // With no row saved, a new one is inserted and its id is read back
                                // by model. The download thread and message 260 find rows by id,
                                // so the bean must carry it before addTask.
                                if (ota == null) {//未存本地数据库
                                    ota = new OTAVersionBean();
                                    ota.setDeviceType(entity.getOtaTypeModel());
                                    String localPath = null;
                                    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                                        localPath = VLCApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "HiDvr" + File.separator + "version" + File.separator + entity.getOtaTypeModel() + File.separator + entity.getVersionNo() + ".zip";
                                    }
                                    else {
                                        localPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "HiDvr" + File.separator + "version" + File.separator + entity.getOtaTypeModel() + File.separator + entity.getVersionNo() + ".zip";
                                    }
                                    ota.setLcoalPath(localPath);
                                    ota.setDownloadName(entity.getFileName());
                                    ota.setVersionNo(entity.getVersionNo());
                                    ota.setUrl(entity.getFileUrl());
                                    OTAVersionDB.getInstance().addEntity(ota);
                                    long id = OTAVersionDB.getInstance().getIDByType(ota.getDeviceType());
                                    ota.setId(new Long(id));
                                } else {
                                    // Same version with a known URL: the download is skipped only
                                    // when the zip exists and its size equals the stored server
                                    // length. For example, a stored 1048576 with a 1048576-byte
                                    // file means no download, while a 524288-byte partial file is
                                    // downloaded again. If no length was stored yet, the file is
                                    // always downloaded again.
                                    if (ota.getVersionNo() != null && ota.getVersionNo().equals(entity.getVersionNo())&&!TextUtils.isEmpty(ota.getUrl())) {
                                        long id = 0 ;
                                        if(ota.getId()!=null) {
                                            id = ota.getId();
                                        }
                                        File zip = null;
                                        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                                            zip = new File(VLCApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "HiDvr" + File.separator + "version" + File.separator + entity.getOtaTypeModel() + File.separator + entity.getVersionNo() + ".zip");
                                        }
                                        else {
                                            zip = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "HiDvr" + File.separator + "version" + File.separator + entity.getOtaTypeModel() + File.separator + entity.getVersionNo() + ".zip");
                                        }
                                        if (zip.exists()) {
                                            if (ota.getServiceFileLen() != null && zip.length() == ota.getServiceFileLen().longValue()) {
                                                needDownLoad = false;
                                            }
                                        }
                                        // Name, path and URL are refreshed even when no download
                                        // follows, so the row always matches the server's latest
                                        // reply.
                                        ota.setVersionNo(entity.getVersionNo());
                                        ota.setDownloadName(entity.getFileName());

                                        String localPath = null;
                                        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                                            localPath = VLCApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "HiDvr" + File.separator + "version" + File.separator + entity.getOtaTypeModel() + File.separator + entity.getVersionNo() + ".zip";
                                        }
                                        else {
                                            localPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "HiDvr" + File.separator + "version" + File.separator + entity.getOtaTypeModel() + File.separator + entity.getVersionNo() + ".zip";
                                        }
                                        ota.setLcoalPath(localPath);
                                        ota.setUrl(entity.getFileUrl());
                                        OTAVersionDB.getInstance().updateEntity(ota);
                                    } else {
                                        String localPath = null;
                                        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                                            localPath = VLCApplication.getAppContext().getExternalFilesDir(null).getAbsolutePath() + File.separator + "HiDvr" + File.separator + "version" + File.separator + entity.getOtaTypeModel() + File.separator + entity.getVersionNo() + ".zip";
                                        }
                                        else {
                                            localPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "HiDvr" + File.separator + "version" + File.separator + entity.getOtaTypeModel() + File.separator + entity.getVersionNo() + ".zip";
                                        }
                                        ota.setVersionNo(entity.getVersionNo());
                                        ota.setDownloadName(entity.getFileName());
                                        ota.setLcoalPath(localPath);
                                        ota.setUrl(entity.getFileUrl());
                                        OTAVersionDB.getInstance().updateEntity(ota);
                                    }
                                }
                                // Only this step starts network transfer. Every branch above just
                                // keeps the database row current.
                                if (needDownLoad) {
                                    if(ota!=null){
                                        OTADownloadThread.getInstance().addTask(ota);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Turns the raw JSON into a DvrVersionEntity stored on the result bean. Empty JSON or
            // a parse error leaves obj unset, so onResult drops the reply without error.
            @Override
            public void onTaskDoing(String json, HttpResultBean bean) {
                super.onTaskDoing(json, bean);
                if (!TextUtils.isEmpty(json)) {
                    try {
                        // The anonymous TypeToken subclass keeps the generic argument, so Gson
                        // builds a DvrVersionEntity inside the wrapper instead of a plain map.
                        java.lang.reflect.Type type = new TypeToken<ResponeXLEntity<DvrVersionEntity>>() {
                        }.getType();
                        ResponeXLEntity<DvrVersionEntity> responeEntity = GsonUtils.getInstance().getGson().fromJson(json, type);
                        if(responeEntity!=null) {
                            if(responeEntity.getData()!=null){
                                bean.setObj(responeEntity.getData());
                            }
                        }
                    }catch (Exception ex){

                    }

                }
            }
        });
        task.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
    }

    /**
     * Local binder: a client bound from inside the app calls getService to use this instance and
     * its public methods directly.
     */
    public class MyBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }
    /**
     * Posts a firmware file to uri as a multipart form field named file. Progress is sent to the
     * handler as message 262 and the final HTTP outcome as 261, and the guard flag is cleared only
     * by those messages. A call made while another upload runs is dropped silently.
     */
    public void uploadOTA(String filePath,String uri){
        if(limitUpload){
            return;
        }
        // The flag is set before the request is built, so even a failing request holds the guard
        // until its 261 message arrives.
        limitUpload = true;
        File file = new File(filePath);
        // The file is streamed as raw bytes. FileRequestBody wraps it to report progress while the
        // bytes are written.
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        //增加进度处理接口
        FileRequestBody.FileCallback fileCallback = new FileRequestBody.FileCallback() {
            @Override
            public void onLoading(long total, long progress) {

                Message msg = new Message();
                msg.what = 262;
                // The product is computed in long before the cast, so files larger than 2 GB do
                // not overflow. For example, 3,000,000 of 12,000,000 bytes gives 25. Rounding can
                // exceed 100, so the value is capped. An unknown or zero total reports 0 instead
                // of dividing by zero.
                if(total>0) {
                    int percent = (int) ((progress * 100) / total);
                    if (percent > 100) {
                        percent = 100;
                    }
                    msg.arg1 = percent;
                }else{
                    msg.arg1 = 0;
                }
                mHandler.sendMessage(msg);
            }
        };
        //封装请求体
        FileRequestBody requestBody = new FileRequestBody(fileBody, fileCallback);
        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        // Each of the read, connect and write timeouts is 10 seconds, so a stalled camera fails
        // the upload quickly and posts FAILED.
        okClientBuilder.readTimeout(10, TimeUnit.SECONDS);
        okClientBuilder.connectTimeout(10, TimeUnit.SECONDS);
        okClientBuilder.writeTimeout(10, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = okClientBuilder.build();
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder()
                .addFormDataPart("file", file.getName(), requestBody)
                .setType(MultipartBody.FORM);
        MultipartBody body = bodyBuilder.build();
        CameraCommand.getCameraIp();
        final Request request = new Request.Builder().url(uri).post(body).build();
        // enqueue runs the callbacks on an OkHttp worker thread. That is why results go through
        // mHandler instead of touching observers directly.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(Tag,"1更新失败 ex="+e.getMessage());
                Message msg = new Message();
                msg.what = 261;
                msg.arg1 = Type.UploadStatus.FAILED.getVal();
                mHandler.sendMessage(msg);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                int code = response.code();
                Message msg = new Message();
                msg.what = 261;
                // Only HTTP 200 counts as success. Any other code, such as 201 or 500, is reported
                // as FAILED.
                if(response.code()==200){
                    Log.e(Tag,"2更新成功");
                    msg.arg1 = Type.UploadStatus.SUCCESS.getVal();
                }else{
                    Log.e(Tag,"3更新失败 code="+code);
                    msg.arg1 = Type.UploadStatus.FAILED.getVal();
                }
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Downloads a device log through DownloadFilePool into Config.PATH_DVR_LOG. The file name is
     * built from a fixed prefix, a 14-digit local timestamp from year to second, and the given
     * filename. The name is appended without a separator, so PATH_DVR_LOG must end with one.
     * Setting the handler on the pool routes its finish and failure messages to the dispatcher
     * above.
     */
    public void DownloadLogFile(String url,String filename){
    	File file = new File(Config.PATH_DVR_LOG);
        if(!file.exists()){
            file.mkdirs();
        }
        Date dt= new Date();
        SimpleDateFormat matter= new SimpleDateFormat("yyyyMMddHHmmss");
        DownloadFilePool.getInstance().setHandler(mHandler);
        DownloadFilePool.getInstance().addDownloadFile(0L,url, Config.PATH_DVR_LOG+"Android-HiDvr-"+matter.format(dt)+"-"+filename);
    }

    /**
     * When the active network becomes connected, the gateway lookup is refreshed and then one
     * saved log file is uploaded. Only the first entry of listFiles is used, and that order is not
     * specified. Each connection change therefore sends at most one file, and a successful upload
     * deletes it through message 272.
     */
    private void registerConnectReceiver(){
        mConnectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                    // The manager and network info are fetched again on every broadcast, so the
                    // check always reflects the current state.
                    mConnectivityManager= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    netInfo = mConnectivityManager.getActiveNetworkInfo();
                    if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        DeviceTools.getWifiGateWay();
                        File file = new File(Config.PATH_DVR_LOG);
                        if(file!=null&&file.exists()&&file.isDirectory()){
                            File[] files = file.listFiles();
                            if(files!=null&&files.length>0){
                                File logFile = files[0];
                                // The object key is the storage log prefix from FileUtil plus the
                                // local file name, so the same file always maps to the same key.
                                String ossPath = FileUtil.getOssDvrLogPath() + logFile.getName();
                                asyncPutLogFile(ossPath,logFile.getAbsolutePath(),uploadResultCallback);
                            }
                        }
                    }
                }
            }
        };
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mConnectReceiver,mFilter);
    }

    /**
     * Uploads one local file to the dvrlogfile bucket and reports the outcome both to callback and
     * to the handler as message 272. An empty key or a missing file calls onFailed with ObjectNull
     * or FileNotExist and returns before any request; in those cases no handler message is sent.
     */
    public void asyncPutLogFile(String objectKey,String localFilePath,UploadResultCallback callback) {
        long upload_start = System.currentTimeMillis();
        OSSLog.logDebug("upload start");
        final UploadResultCallback uploadResultCallback = callback;
        final String object = objectKey;
        final String filePath = localFilePath;
        if (object.equals("")) {
            Log.w("AsyncPutImage", "ObjectNull");
            callback.onFailed("ObjectNull");
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            Log.w("AsyncPutImage", "FileNotExist");
            Log.w("LocalFile", filePath);
            uploadResultCallback.onFailed("FileNotExist");
            return;
        }
        OSSLog.logDebug("create PutObjectRequest ");

        PutObjectRequest put = new PutObjectRequest("dvrlogfile", object, filePath);
        // With CRC64 on, the SDK checks the uploaded data against the server's checksum, so
        // corrupted transfers end in onFailure.
        put.setCRC64(OSSRequest.CRC64Config.YES);

        if (mCallbackAddress != null) {
            put.setCallbackParam(new HashMap<String, String>() {
                {
                    put("callbackUrl", mCallbackAddress);
                    put("callbackBody",
                            "filename=${object}");
                }
            });
        }
        // 设置上传过程回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                long progress = 100 * currentSize / totalSize;
                //callback  onProgress
                uploadResultCallback.onProgress(totalSize, currentSize);
            }
        });
        OSSLog.logDebug(" asyncPutObject ");
        // The call returns at once, and the SDK runs the callbacks on its own thread.
        mOss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                //callback on Sucess
                String requestUrl = "";
                uploadResultCallback.onSucceed(requestUrl);
                OSSLog.logDebug("upload cost: " + ((System.currentTimeMillis() - upload_start) / 1000.0f));
                //make objectUrl

                Date date = new Date(new Date().getTime() + 7 * 24 * 3600 * 1000);
                GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest("dvrlogfile", object, date.getTime(), HttpMethod.GET);
                generatePresignedUrlRequest.setExpiration(date.getTime());
                try {
                    // If signing throws, requestUrl stays empty. The upload is then reported to
                    // the handler as 274, so the local file is kept and sent again later.
                    requestUrl = mOss.presignConstrainedObjectURL(generatePresignedUrlRequest);
                } catch (Exception e) {
                    Log.d("OSSURL", e.getMessage());
                }
                Log.d("OSSURL", requestUrl);
                if (!TextUtils.isEmpty(requestUrl)) {
                    // The query part carries the signature and expiry. Splitting at the first
                    // question mark leaves the bare object URL.
                    if (requestUrl.contains("?")) {
                        requestUrl = requestUrl.split("\\?")[0];
                    }

                }
                Message msg = new Message();
                msg.what = 272;
                // Only a non-empty URL sends 273 with the local path in obj; that path is what the
                // handler deletes.
                if (!TextUtils.isEmpty(requestUrl)) {
                    msg.arg1 = 273;
                    msg.obj = filePath;
                }else{
                    msg.arg1 = 274;
                }
                mHandler.sendMessage(msg);
                Log.d("OSSURL", requestUrl);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                String info = "";
                // When both exceptions are present, the service exception's text replaces the
                // client one in info.
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    info = clientExcepion.toString();
                }
                if (serviceException != null) {
                    // 服务异常
                    info = serviceException.toString();

                }
                //callback  onFailed
                uploadResultCallback.onFailed(info);
                // A failure always sends 274, so the local file stays for the next
                // connectivity-triggered attempt.
                Message msg = new Message();
                msg.what = 272;
                msg.arg1 = 274;
                mHandler.sendMessage(msg);

            }
        });
    }
    /**
     * Same upload, reported through the default callback, so callers see the result only through
     * handler message 272.
     */
    public void asyncPutLogFile(String objectKey,String localFilePath) {
        asyncPutLogFile(objectKey,localFilePath,uploadResultCallback);
    }
    /**
     * Cancelled and cleared in onDestroy whenever it is set.
     */
    private Timer hs03Timer = null;
    /**
     * Releases what onCreate started: the download thread is finished and the connectivity
     * receiver is unregistered. The receiver was registered in onCreate, so this keeps the Context
     * from holding it after the service ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OTADownloadThread.getInstance().finish();
        if(mConnectReceiver!=null){
            unregisterReceiver(mConnectReceiver);
        }
        if(hs03Timer!=null){
            hs03Timer.cancel();
            hs03Timer=null;
        }
    }
}
