/*
 * Shows two HTML-formatted tips, for iPhone and for Android, with each "{0}" placeholder replaced
 * by the app's label in parentheses. Its two buttons lead to MainActivity or TecSupportActivity,
 * finishing this screen each time.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UserTipsActivity extends Activity implements View.OnClickListener {
    Button mback;
    Button mjumptosupport;

    TextView tv_tips_iphone;
    TextView tv_tips_android;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usertips);
        mback = findViewById(R.id.usertips_back);
        mback.setOnClickListener(this);
        mjumptosupport = findViewById(R.id.usertips_tosupport);
        mjumptosupport.setOnClickListener(this);
        // A label of X becomes "(X)"; a null or empty label becomes "", so the placeholder simply
        // disappears from the text.
        String name = getApplicationName();
        if (name!=null&&!"".equals(name)){
            name = "("+name+")";
        }else{
            name = "";
        }

        // String.replace swaps every "{0}" in the resource; Html.fromHtml lets the string
        // resources carry markup.
        String content1 = getString(R.string.usertip_item_iphone).replace("{0}",name);
        tv_tips_iphone = (TextView)findViewById(R.id.tv_usertips_iphone);
        tv_tips_iphone.setText(Html.fromHtml(content1));
        String content2 = getString(R.string.usertip_item_android).replace("{0}",name);
        tv_tips_android = (TextView)findViewById(R.id.tv_usertips_android);
        tv_tips_android.setText(Html.fromHtml(content2));
    }
    /**
     * Looks up this package's ApplicationInfo and returns its label; null only when the package
     * lookup throws NameNotFoundException.
     */
    public String getApplicationName() {
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        try {
            packageManager = getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }
    @Override
    public void onClick(View v) {
        Intent intent = null;
        // Both branches call finish after starting the next screen, so this activity does not stay
        // on the back stack.
        switch (v.getId()){
            case R.id.usertips_back:
                intent = new Intent(this,MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.usertips_tosupport:
                intent = new Intent(this,TecSupportActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }
}
