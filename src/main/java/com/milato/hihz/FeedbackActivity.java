/*
 * Lets the user submit a problem report and pull a diagnostic log from the camera. The submit
 * button is enabled only while both text fields hold non-blank text. On submit, the input is
 * validated and sent as JSON through a ShortTimeTask; the response is parsed in onTaskDoing and
 * reported in onResult. At the same time, the first file of the local DVR log directory is handed
 * to the bound AppService for upload. The "get log" button lists the camera's "SysDiagnos"
 * directory and asks AppService to download the first entry. A broadcast with the finish action
 * later shows GetDvrLogDialog. Both log actions depend on mAppService, which stays null until the
 * service binding connects.
 */
package com.milato.hihz;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.common.Config;
import com.milato.hihz.component.AppService;
import com.milato.hihz.entity.BaseResponeEntity;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.HttpUtils;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.support.GetDvrLogDialog;
import com.milato.hihz.support.ShortTimeTaskPool;
import com.milato.hihz.utils.ConstantsUtils;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.utils.GsonUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.a_i_t.IPCamViewer.FileBrowser;
import tw.com.a_i_t.IPCamViewer.FileNode;

/**
 * 软件反馈页面
 */
public class FeedbackActivity extends FragmentActivity implements View.OnClickListener, TextWatcher {

    /**
     * Log tag built from the runtime class name.
     */
    private String Tag = getClass().getSimpleName();

    private LinearLayout ll_return = null;

    /**
     * 获取设备日志
     */
    private TextView tv_get_log = null;
    /**
     * 提交信息
     */
    private TextView tv_post_msg = null;

    /**
     * 问题描述
     */
    private EditText et_message = null;
    /**
     * 联系方式
     */
    private EditText et_connect = null;

    private FileBrowerAsyncTask fileBrowerAsyncTask;

    private FileBrowser fileBrowser;
    /**
     * Offset returned by the last log listing. Only while it is 0 does the listing task show the
     * progress dialog.
     */
    private int mFrom = 0;

    /**
     * Collects the nodes from every successful log listing.
     */
    private ArrayList<FileNode> dvrLogList = new ArrayList<>();

    /**
     * Stays null until onServiceConnected runs, so log actions started earlier are skipped.
     */
    private AppService mAppService = null;
    private ServiceConnection mConn = null;
    private Intent mIntent = null;
    private ProgressDialog progressDialog = null;

    private MyBroadcastReceiver myBroadcastReceiver = null;

    private GetDvrLogDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_layout);
        initView();
        initData();

        // The cast assumes AppService returns its own MyBinder, which gives direct access to the
        // service object.
        mConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                AppService.MyBinder binder = (AppService.MyBinder) iBinder;
                mAppService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };
        mIntent = new Intent(this, AppService.class);
        // BIND_AUTO_CREATE starts AppService if it is not running; onDestroy undoes the binding.
        bindService(mIntent, mConn, BIND_AUTO_CREATE);
    }


    private void initView() {
        ll_return = findViewById(R.id.ll_naviview_left);
        tv_get_log = findViewById(R.id.tv_get_dvr_log_btn);
        et_message = findViewById(R.id.edit_text_msg);
        et_connect = findViewById(R.id.edit_text_contact);
        tv_post_msg = findViewById(R.id.tv_post_question);

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        // Cancelable, so the user can back out of a long wait.
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    private Type mType1 = null;

    private void initData() {
        // The anonymous TypeToken subclass keeps the generic type BaseResponeEntity<Object> so
        // Gson can parse the feedback response into it.
        mType1 = new TypeToken<BaseResponeEntity<Object>>() {
        }.getType();
        tv_get_log.setOnClickListener(this);
        tv_post_msg.setOnClickListener(this);
        ll_return.setOnClickListener(this);

        //注册广播
        myBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.milato.download_log_finish");

        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(myBroadcastReceiver, mIntentFilter);
        mDialog = new GetDvrLogDialog(this);

        et_message.addTextChangedListener(this);
        et_connect.addTextChangedListener(this);
        // Starts disabled; onTextChanged enables it once both fields have text.
        tv_post_msg.setEnabled(false);
        tv_post_msg.setSelected(false);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_get_dvr_log_btn) {
            // The downloaded log is fetched through AppService, so a tap made before the service
            // connects does nothing.
            if (mAppService != null) {
                try {
                    //获取dvr log
                    fileBrowser = new FileBrowser(new URL("http://" + CameraCommand.getCameraIp() + CameraCommand.CGI_PATH), 10);
                    fileBrowerAsyncTask = new FileBrowerAsyncTask();
                    fileBrowerAsyncTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool(), fileBrowser);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (view.getId() == R.id.ll_naviview_left) {
            this.finish();
        } else if (view.getId() == R.id.tv_post_question) {
            String question = et_message.getText().toString();
            String contact = et_connect.getText().toString();

            // These checks test the untrimmed text, while the watcher's enable rule trims.
            // Whitespace-only input therefore never reaches here, because the button stays
            // disabled.
            if (TextUtils.isEmpty(question)) {
                Toast.makeText(this, R.string.question_empty, Toast.LENGTH_LONG).show();
                return;
            }
            if (TextUtils.isEmpty(contact)) {
                Toast.makeText(this, R.string.contact_empty, Toast.LENGTH_LONG).show();
                return;
            }
            // A contact passes if it contains "@" or if ConstantsUtils.isPhoneNumber accepts it.
            // For example, "a@b" passes without the phone check.
            if (!(contact.contains("@")) && !(ConstantsUtils.isPhoneNumber(contact))) {
                Toast.makeText(this, R.string.contact_fail, Toast.LENGTH_LONG).show();
                return;
            }
            // Fixed flag fields plus the report text. The contact goes under "email" when it
            // contains "@", otherwise under "phone".
            Map<String, String> map = new HashMap<>();
            map.put("isDelete", "0");
            map.put("viewType", "0");
            map.put("viewStatus", "0");
            map.put("content", question);
            map.put("identityId", "HiDvr");
            if (contact.contains("@")) {
                map.put("email", contact);
            } else {
                map.put("phone", contact);
            }
            String jmsg = new Gson().toJson(map);

            // The endpoint's base comes from HttpUtils.getServerUrl with a fallback value,
            // followed by the save path.
            ShortTimeTask shortTimeTask = new ShortTimeTask(HttpUtils.getServerUrl("feedback", "http://feedback-server.example") + "/anon/userview/save.hz", 1, jmsg);
            shortTimeTask.setCallback(new TaskCallback() {
                @Override
                public void onTaskDoing(String result, HttpResultBean httpResultBean) {
                    super.onTaskDoing(result, httpResultBean);
                    if (!TextUtils.isEmpty(result)) {
                        BaseResponeEntity entity = null;
                        try {
                            entity = (BaseResponeEntity) GsonUtils.getInstance().getGson().fromJson(result, mType1);
                        } catch (Exception e) {

                        }
                        if (entity != null) {
                            httpResultBean.setObj(entity);
                        }
                    }
                }

                @Override
                public void onResult(HttpResultBean httpResultBean) {
                    // Once the activity is finishing, nothing is shown; onDestroy dismisses the
                    // progress dialog instead.
                    if (!isFinishing()) {
                        hideProgressDialog();
                        // Success requires a parsed BaseResponeEntity whose isSuccess is true. A
                        // missing result, a parse failure or a server-side refusal all go to
                        // feedbackFailed.
                        if (httpResultBean != null && httpResultBean.getObj() != null && httpResultBean.getObj() instanceof BaseResponeEntity) {
                            Log.e(Tag, "code=" + httpResultBean.getCode());
                            if (((BaseResponeEntity) httpResultBean.getObj()).isSuccess()) {
                                Toast.makeText(FeedbackActivity.this, R.string.post_question_success, Toast.LENGTH_LONG).show();
                            } else {
                                feedbackFailed();
                            }
                        } else {
                            feedbackFailed();
                        }
                    }
                }
            });
            // Shown before the task starts and hidden in onResult.
            showProgressDialog();
            shortTimeTask.executeOnExecutor(ShortTimeTaskPool.getInstance().getPool());
            //上传log文件
            if (mAppService != null) {
                File dir = new File(Config.PATH_DVR_LOG);
                if (dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null && files.length > 0) {
                        // Only the first entry of listFiles is uploaded, and File.listFiles
                        // guarantees no order. The remote name is FileUtil.getOssDvrLogPath() plus
                        // the local file name.
                        mAppService.asyncPutLogFile(FileUtil.getOssDvrLogPath() + files[0].getName(), files[0].getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Picks the message by connection state, so an offline failure reads differently from a
     * server-side one.
     */
    private void feedbackFailed() {
        if (MainActivity.isConnected) {
            Toast.makeText(this, R.string.post_question_failed2, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.post_question_failed1, Toast.LENGTH_LONG).show();
        }
    }

    // 获取文件异步线程
    private class FileBrowerAsyncTask extends AsyncTask<FileBrowser, Integer, FileBrowser> {

        private int mFileListId = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mFrom == 0) {
                showProgressDialog();
            }
        }

        @Override
        protected FileBrowser doInBackground(FileBrowser... fileBrowsers) {
            // Always lists camera 0's "SysDiagnos" directory with all formats from offset 0, and
            // stores the returned offset in mFrom.
            mFrom = fileBrowsers[0].retrieveFileList(0, "SysDiagnos", FileNode.Format.all, 0);
            return fileBrowsers[0];
        }

        @Override
        protected void onPostExecute(FileBrowser fileBrowser) {
            super.onPostExecute(fileBrowser);
            // A cancelled task returns here before hideProgressDialog, so the dialog stays up.
            if (isCancelled()) {
                return;
            }
            if (fileBrowser != null) {
                List<FileNode> nodes = fileBrowser.getFileList();
                if (nodes != null && nodes.size() > 0) {
                    for (FileNode node : nodes) {
                        dvrLogList.add(node);
                    }

                    String dvrName = nodes.get(0).mName;
                    String zipName = dvrName;
                    if (dvrName.contains("/")) {
                        String[] name = dvrName.split("/");
                        zipName = name[name.length - 1];
                    }

                    //下载文件
                    mAppService.DownloadLogFile("http://" + CameraCommand.getCameraIp() + dvrName, zipName);


                } else {
                    Toast.makeText(FeedbackActivity.this, R.string.get_dvr_log_failed, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(FeedbackActivity.this, R.string.get_dvr_log_failed, Toast.LENGTH_LONG).show();
            }
            hideProgressDialog();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        String question = et_message.getText().toString().trim();
        String contact = et_connect.getText().toString().trim();

        if (contact.length() > 0 && question.length() > 0) {
            tv_post_msg.setEnabled(true);
            // setSelected mirrors the enabled state, presumably for a selector background.
            tv_post_msg.setSelected(true);
        } else {
            tv_post_msg.setEnabled(false);
            tv_post_msg.setSelected(false);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    private void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    @Override
    protected void onDestroy() {
        // Unbinding, unregistering and dismissing both dialogs here keeps the connection, receiver
        // and windows from outliving the activity.
        super.onDestroy();
        if (mConn != null) {
            unbindService(mConn);
        }
        if (myBroadcastReceiver != null) {
            unregisterReceiver(myBroadcastReceiver);
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

    public class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action is compared without regard to case. The dialog is shown only if not
            // already visible, so repeated broadcasts do not stack it.
            if ("com.milato.download_log_finish".equalsIgnoreCase(action)) {
                if (mDialog != null) {
                    if (!mDialog.isShowing()) {
                        mDialog.show();
                    }
                }
            }
        }
    }
}
