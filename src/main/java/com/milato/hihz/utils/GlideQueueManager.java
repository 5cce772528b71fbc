package com.milato.hihz.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.milato.hihz.R;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Loads thumbnails one at a time (cameras serve one request at once), like
 * GlideUtils.loadImageSerial but per list; clear() drops the loads still waiting. Main thread.
 */
public class GlideQueueManager {
    private final Queue<Runnable> queue = new LinkedList<>();
    private boolean loading = false;
    private int generation = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void load(ImageView imageView, String url) {
        final int gen = generation;
        queue.offer(() -> Glide.with(imageView.getContext()).load(url).placeholder(R.mipmap.img_loading)
                .error(R.mipmap.img_loading).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        handler.post(() -> done(gen));
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        handler.post(() -> done(gen));
                        return false;
                    }
                }).into(imageView));
        if (!loading) {
            next();
        }
    }

    private void done(int gen) {
        if (gen == generation) {
            next();
        }
    }

    private void next() {
        Runnable task = queue.poll();
        loading = task != null;
        if (task != null) {
            task.run();
        }
    }

    public void clear() {
        queue.clear();
        generation++;
        loading = false;
    }
}
