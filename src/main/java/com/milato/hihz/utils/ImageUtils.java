package com.milato.hihz.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.milato.hihz.R;
import com.milato.hihz.vlc.VLCApplication;

public class ImageUtils {

    /** Loads a local path or URL into the view, with the loading image meanwhile. */
    public static void displayImage(ImageView imageView, String url) {
        Glide.with(imageView.getContext()).load(url).placeholder(R.mipmap.img_loading)
                .error(R.mipmap.img_loading).into(imageView);
    }

    /** Drops Glide's memory cache (main thread). */
    public static void clearGlide() {
        Glide.get(VLCApplication.getAppContext()).clearMemory();
    }
}
