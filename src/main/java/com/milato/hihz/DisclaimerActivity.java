/*
 * Gates the app behind a privacy consent screen. onCreate loads the privacy page into a WebView
 * and wires two buttons. Agree works only when the checkbox is ticked: it initialises UMInitUtils,
 * stores "isAgreeIn" as true, and opens MainActivity. Disagree stores false and ends the process.
 * On every start, a stored true skips straight to MainActivity. That check runs after the layout
 * and listeners are set up.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.milato.hihz.utils.SPUtils;
import com.milato.hihz.utils.UMInitUtils;

public class DisclaimerActivity extends Activity {

    Button agree;
    Button disagree;
    private CheckBox checkbox;
    private TextView tvPrivacy;
    private WebView webView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.disclaimer_layout);
        agree = findViewById(R.id.agree);
        disagree = findViewById(R.id.disagree);
        tvPrivacy = findViewById(R.id.tv_privacy);
        webView = findViewById(R.id.scrollview);
        checkbox = findViewById(R.id.checkbox);
        // The WebView's address comes from a string resource, not from a bundled file path.
        webView.loadUrl(getResources().getString(R.string.private_user));
        String s = getString(R.string.user_privacy);
        SpannableString spannableString = new SpannableString(s);
        // LinkMovementMethod lets any clickable spans in the text respond to taps.
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setText(spannableString);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkbox.isChecked()) {
                    UMInitUtils.initUM(getApplicationContext());
                    agree.setTextColor(0xff43cd80);
                    // Disabling the button stops a second tap from launching MainActivity again
                    // before finish takes effect.
                    agree.setClickable(false);
                    // This flag is what the check at the end of onCreate reads on later launches.
                    SPUtils.put(DisclaimerActivity.this, "isAgreeIn", true);
                    Intent intent = new Intent(DisclaimerActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(DisclaimerActivity.this, R.string.user_privacys, Toast.LENGTH_SHORT).show();
                }

            }
        });
        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SPUtils.put(DisclaimerActivity.this, "isAgreeIn", false);
                finish();
                // finish alone would only close this screen; System.exit(0) also ends the process.
                System.exit(0);
            }
        });
        // Defaults to false, so a fresh install always shows the disclaimer.
        boolean isAgree = (boolean) SPUtils.get(this, "isAgreeIn", false);
        if (isAgree) {
            Intent intent = new Intent(DisclaimerActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
