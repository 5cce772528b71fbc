/*
 * Shows a fixed-size, centered dialog with two tappable views: one closes the dialog, the other
 * tries to open a WeChat mini program at its home page. The layout comes from getLayoutId, while
 * sizing and click wiring happen in the initialize and initListener overrides of the base dialog.
 */
package com.milato.hihz.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.milato.hihz.R;
import com.milato.hihz.base.BaseDialog;
import com.milato.hihz.utils.AppUtils;
import com.milato.hihz.utils.WxShareUtils;
import com.milato.hihz.vlc.VLCApplication;

import java.util.HashMap;
import java.util.Map;

public class TradeInGoodsDialog extends BaseDialog implements View.OnClickListener {

    private Context mContext;

    public TradeInGoodsDialog(Context context) {
        super(context, R.style.BaseDialogStyle);
        this.mContext = context;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_trade_in_goods;
    }

    @Override
    protected void initialize() {

        // The dimension values are floats cast to int, so any fractional pixel part is dropped.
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
    public void onClick(View view) {
        // Only the two ids wired in initListener are handled, and any other view id does nothing.
        int id = view.getId();
        if (id == R.id.iv_layout1) {
            this.dismiss();
        } else if (id == R.id.tv_layout1) {
            openWXMallApp();
        }
    }

    /**
     * 打开微商城
     */
    private void openWXMallApp() {
        Map<String, String> withParams = new HashMap<String, String>();
        withParams.put("appName", "hiDvr_Android");
        withParams.put("userId", "");//用户Id
        withParams.put("phone", "");//用户手机号码
        // WeChat is checked first, so when it is absent the user gets a short toast and no launch
        // is attempted.
        if (AppUtils.getInstance().isWeixinAvilible(mContext)) {
            WxShareUtils.launchWeChatMiniProgram(getContext(), "YOUR_WECHAT_APP_ID", "YOUR_MINI_PROGRAM_ID", "pages/home/home", withParams, 600L);
        } else {
            Toast.makeText(mContext, VLCApplication.getStringResource(R.string.tip_install_weixin), Toast.LENGTH_SHORT).show();
        }
    }
}
