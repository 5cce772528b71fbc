/*
 * Support screen whose phone-number texts open the dialer when tapped. The number dialed is
 * whatever text the tapped view shows. The back button opens UserTipsActivity and finishes this
 * one, so the two screens replace each other instead of stacking.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class TecSupportActivity extends Activity implements View.OnClickListener {
    Button mback;
    TextView tv_teachphone1;
    TextView tv_teachphone2;
    TextView tv_hotline;

    ImageView iv_banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support);
        mback = findViewById(R.id.support_back);
        mback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back starts UserTipsActivity explicitly instead of returning to the previous
                // screen, and finish removes this activity from the stack.
                Intent intent = new Intent(TecSupportActivity.this,UserTipsActivity.class);
                startActivity(intent);
                finish();
            }
        });

        tv_teachphone1 = (TextView)findViewById(R.id.tv_teach_phone_1);
        tv_teachphone1.setOnClickListener(this);

        tv_teachphone2 = (TextView)findViewById(R.id.tv_teach_phone_2);
        tv_teachphone2.setOnClickListener(this);
        tv_hotline = (TextView)findViewById(R.id.tv_hotline_1);
        tv_hotline.setOnClickListener(this);
        initData();
    }

    @Override
    public void onClick(View v) {
        // All three ids share one path: the number is read from the tapped view's own trimmed
        // text, so changing what the layout displays changes what is dialed.
        switch (v.getId()){
            case R.id.tv_hotline_1:
                callPhone(((TextView)v).getText().toString().trim());
                break;
            case R.id.tv_teach_phone_1:
                callPhone(((TextView)v).getText().toString().trim());
                break;
            case R.id.tv_teach_phone_2:
                callPhone(((TextView)v).getText().toString().trim());
                break;
            default:
                break;
        }
    }
    private void callPhone(String phoneNum){
        // Null or blank text opens nothing. ACTION_DIAL only fills in the dialer, so the user
        // still places the call and no call permission is needed.
        if (phoneNum!=null&&!"".equals(phoneNum.trim())){
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
            // FLAG_ACTIVITY_NEW_TASK starts the dialer in its own task rather than this app's.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
    private void initData(){

    }
}
