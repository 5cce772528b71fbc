/*
 * Shows a fixed-size, centered dialog with a close icon and one action that opens a WeChat mini
 * program page. If WeChat is installed it launches the mini program with a small parameter map;
 * otherwise a short toast asks the user to install WeChat.
 */
package com.milato.hihz.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.milato.hihz.R;
import com.milato.hihz.base.BaseDialog;
import com.milato.hihz.utils.AppUtils;
import com.milato.hihz.utils.WxShareUtils;
import com.milato.hihz.vlc.VLCApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description: 产品换购
 */
public class TradeInGoodsDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Kept from the constructor and used for the install check and the toast.
     */
    private Context mContext;

    public TradeInGoodsDialog(@NonNull Context context) {
        super(context, R.style.BaseDialogStyle);
        this.mContext = context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_trade_in_goods;
    }

    @Override
    protected void initialize() {
        setWidth((int) VLCApplication.getFloatDimension(R.dimen.dimens_310dp));
        setHeight((int) VLCApplication.getFloatDimension(R.dimen.dimens_450dp));
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void initListener() {
        findViewById(R.id.iv_layout1).setOnClickListener(this);
        findViewById(R.id.tv_layout1).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_layout1) {
            dismiss();
        } else if (id == R.id.tv_layout1) {
            openWXMallApp();
        }
    }

    private void openWXMallApp() {
        // Parameters sent to the mini program: a fixed app name plus empty userId and phone
        // entries.
        Map<String, String> map = new HashMap<>();
        map.put("appName", "hiDvr_Android");
        map.put("userId", "");
        map.put("phone", "");
        // The install check decides between launching the mini program and showing the toast.
        if (AppUtils.getInstance().isWeixinAvilible(mContext)) {
            // Opens the pages/home/home page and passes the map built above; the ids and the final
            // number are handed to the helper as written.
            WxShareUtils.launchWeChatMiniProgram(getContext(), "YOUR_WECHAT_APP_ID", "YOUR_MINI_PROGRAM_ID", "pages/home/home", map, 600L);
        } else {
            Toast.makeText(mContext, VLCApplication.getStringResource(R.string.tip_install_weixin), Toast.LENGTH_SHORT).show();
        }
    }
}
