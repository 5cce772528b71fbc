/*
 * Detects a JXW device by sending settings command 3016 on the JXW task pool. onTaskDoing parses
 * the raw reply into a command entity stored on the result bean. onResult then reports success
 * only if the request returned HTTP 200 and the parsed entity echoes command 3016. The file and
 * settings screens returned are the JXW-specific fragments.
 */
package com.milato.hihz.protocol;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.milato.hihz.JXWFileFragment;
import com.milato.hihz.JXWSettingFragment;
import com.milato.hihz.biz.JXWDvrSetInfoParse;
import com.milato.hihz.common.JXWCommand;
import com.milato.hihz.entity.JXWCmdEntity;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.ShortTimeTask;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.support.JXWShortTimeTaskPool;

public class JXWProtocol implements IDeviceProtocol {

    private Context context;

    /**
     * Kept so cancel() can stop the probe; each connect replaces it.
     */
    private ShortTimeTask task;


    public JXWProtocol(Context context) {
        this.context = context;
    }


    @Override
    public Type getType() {
        return Type.JXW;
    }

    @Override
    public String getProtocolName() {
        return "JXW_PROTOCOL";
    }

    @Override
    public void connect(ProtocolCallback callback) {

        task = new ShortTimeTask(JXWCommand.getDefaultSetting(3016));
        task.setCallback(new TaskCallback() {
            @Override
            public void onTaskDoing(String result, HttpResultBean resultBean) {
                JXWDvrSetInfoParse infoParse = new JXWDvrSetInfoParse();
                // The parsed object is what onResult checks next, so this parse must complete
                // before onResult runs.
                resultBean.setObj(infoParse.parseDVRFile(result));
            }

            @Override
            public void onResult(HttpResultBean result) {
                // A null object or a different command number, such as a reply to another request,
                // counts as failure.
                if (result != null && result.getCode() == 200 && result.getObj() != null
                        && ((JXWCmdEntity) result.getObj()).getCmd() == 3016) {
                    callback.onSuccess(JXWProtocol.this);
                } else {
                    callback.onFailure("JXW Connect Failed");
                }
            }
        });
        task.executeOnExecutor(JXWShortTimeTaskPool.getInstance().getPool());

    }

    @Override
    public Fragment getFileFragment() {
        return new JXWFileFragment();
    }

    @Override
    public Fragment getSettingFragment() {
        return new JXWSettingFragment();
    }


    @Override
    public void cancel() {
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    public void release() {
        cancel();
    }
}
