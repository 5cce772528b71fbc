/*
 * Shows one image full screen in a zoomable PhotoView, loaded by Glide from the URL passed in the
 * intent extra "fileurl"; the return icon closes the activity.
 */
package com.milato.hihz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.milato.hihz.vlc.VLCApplication;

public class ShowImgActivity extends Activity implements View.OnClickListener {
    private ImageView iv_return = null;
    private PhotoView iv_content = null;
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_img_layout);
        // Hides the status bar and keeps the display on while the image is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If the extra is missing, getStringExtra returns null and url becomes null.
        url = getIntent().getStringExtra("fileurl");
        initView();
    }
    private void initView(){
        iv_return = (ImageView) findViewById(R.id.iv_top_return);
        iv_return.setOnClickListener(this);
        iv_content = (PhotoView) findViewById(R.id.iv_show_image);
        // Using the application context ties the Glide request to the application rather than this
        // activity. fitCenter scales the whole image to fit inside the view.
        Glide.with(VLCApplication.getAppContext()).load(url).fitCenter().into(iv_content);
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_top_return){
            finish();
        }
    }

}
