/*
 * Wraps Glide so a screen can load an image into an ImageView with one call per variant: plain,
 * thumbnail first, cache-bypassing, with placeholder and error drawables, circle or rounded, GIF,
 * video frame, or with a completion callback. Each loader builds its RequestOptions, starts a
 * request bound to the given Context and hands the result to the view or to a custom target. Only
 * loadImageSerial and loadNext share state: a static queue and an isLoading flag, both used under
 * the class lock, so the URLs passed in load one after another. Other helpers clear Glide's
 * caches, play a flip-in animation and compute a video's middle frame time.
 */
package com.milato.hihz.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 封装 Glide 的图片加载工具类，提供统一的图片加载接口
 * 包含基础加载、占位图、错误处理、缓存控制、动画效果等功能
 */
public class GlideUtils {
    // 任务队列，用于保存加载任务
    private static final Queue<Runnable> taskQueue = new LinkedList<>();
    /**
     * Set to true when loadNext starts a task and back to false only when loadNext finds the queue
     * empty. loadImageSerial starts the queue only while it is false, and it is touched only
     * inside the two synchronized methods.
     */
    private static boolean isLoading = false;

    // 基础图片加载
    public static void loadImage(Context context, Object model, ImageView imageView) {
        // The size comes from the ImageView, and the request follows the lifecycle of the given
        // Context.
        Glide.with(context)
                .load(model)
                .into(imageView);
    }

    // 缩略图加载
    public static void loadThumbnailImage(Context context, Object model, ImageView imageView) {
        // thumbnail(0.1f) first shows a copy at one tenth of the target size, for example 40x30
        // for a 400x300 view, and the full image then replaces it.
        Glide.with(context)
                .load(model)
                .thumbnail(0.1f) // 加载原图的缩略图
                .into(imageView);
    }

    // 不使用缓存的签名图片加载
    public static void loadSignatureImage(Context context, Object model, ImageView imageView) {
        // With both caches off and a new time-based signature, every call fetches the model again,
        // so a file that changes under the same path or URL shows its current content.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE) // 禁用磁盘缓存
                .skipMemoryCache(true) // 禁用内存缓存
                .dontAnimate(); // 避免动画影响切换效果
        Glide.with(context)
                .load(model)
                .signature(new ObjectKey(System.currentTimeMillis())) // 使用时间戳作为缓存键
                .thumbnail(0.1f) // 加载原图的缩略图
                .apply(options)
                .into(imageView);
    }

    // 带有占位图和错误图的加载
    public static void loadImage(Context context, Object model, ImageView imageView,
                                 int placeholderResId, int errorResId) {
        // DiskCacheStrategy.ALL keeps both the source data and the decoded result on disk, so a
        // repeat load of the same model can skip the fetch.
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderResId)
                .error(errorResId)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate(); // 避免动画影响切换效果

        Glide.with(context)
                .load(model)
                .apply(options)
                .thumbnail(0.1f) // 加载原图的缩略图
                .into(imageView);
    }

    /**
     * 用于加载无闪动切换
     */
    public static void loadImageNoFlash(Context context, Object model, ImageView imageView,
                                        int placeholderResId, int errorResId) {
        // 获取目标 ImageView 当前的 Drawable
        Drawable currentDrawable = imageView.getDrawable();
        // An empty view falls back to the placeholder resource. Otherwise the image already on
        // screen stays as the placeholder, and with dontAnimate the new image replaces it without
        // a blank frame or a fade.
        if (currentDrawable == null) {
            currentDrawable = ContextCompat.getDrawable(context, placeholderResId);
        }

        RequestOptions options = new RequestOptions()
                .placeholder(currentDrawable) // 使用当前 Drawable 作为占位图
                .error(errorResId)
                .diskCacheStrategy(DiskCacheStrategy.ALL) // 使用磁盘缓存
                .dontAnimate(); // 避免动画影响切换效果

        Glide.with(context)
                .load(model)
                .apply(options)
                .into(imageView);
    }

    /**
     * 加载带签名的图片
     */
    public static void loadSignatureImage(Context context, Object model, ImageView imageView,
                                        int placeholderResId, int errorResId) {
        // Same no-cache, per-call signature load as the three-argument overload, with placeholder
        // and error resources added.
        RequestOptions options = new RequestOptions()
                .placeholder(placeholderResId)
                .error(errorResId)
                .diskCacheStrategy(DiskCacheStrategy.NONE) // 禁用磁盘缓存
                .skipMemoryCache(true) // 禁用内存缓存
                .dontAnimate(); // 避免动画影响切换效果

        Glide.with(context)
                .load(model)
                .signature(new ObjectKey(System.currentTimeMillis())) // 每次加载都使用唯一签名
                .thumbnail(0.1f) // 加载原图的缩略图
                .apply(options)
                .into(imageView);
    }

    // 圆形图片加载
    public static void loadCircleImage(Context context, Object model, ImageView imageView) {
        // circleCrop center-crops the image to a square and masks it to a circle, so the corners
        // outside the circle are transparent.
        RequestOptions options = new RequestOptions()
                .circleCrop();

        Glide.with(context)
                .load(model)
                .apply(options)
                .into(imageView);
    }

    // 圆角图片加载
    public static void loadRoundedImage(Context context, Object model, ImageView imageView,
                                        int radius) {
        // RoundedCorners takes the radius in pixels of the decoded bitmap and requires a value
        // greater than zero.
        RequestOptions options = new RequestOptions()
                .transform(new RoundedCorners(radius));

        Glide.with(context)
                .load(model)
                .apply(options)
                .into(imageView);
    }

    // GIF图片加载
    public static void loadGif(Context context, Object model, ImageView imageView) {
        // asGif is set before load so the model is decoded as an animated GIF; a source that is
        // not a GIF makes the load fail.
        Glide.with(context)
                .asGif()
                .load(model)
                .into(imageView);
    }

    // 带缓存控制的图片加载
    public static void loadImageWithCacheStrategy(Context context, Object model, ImageView imageView,
                                                  DiskCacheStrategy strategy) {
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(strategy);

        Glide.with(context)
                .load(model)
                .apply(options)
                .into(imageView);
    }

    // 缓存管理：清除内存缓存
    public static void clearMemoryCache(Context context) {
        // Glide requires clearMemory to be called on the main thread.
        Glide.get(context).clearMemory();
    }

    // 缓存管理：清除磁盘缓存
    public static void clearDiskCache(Context context) {
        // clearDiskCache has to run off the main thread, so it runs on a new thread, and this
        // method returns before the cache is empty.
        new Thread(() -> Glide.get(context).clearDiskCache()).start();
    }

    /**
     * Loads with no memory or disk cache and a new signature, sets the drawable itself through a
     * CustomTarget, then runs onImageLoaded. The no-argument CustomTarget asks for the original
     * size, not the view's size. onImageLoaded runs only on success; a failed load calls nothing
     * here.
     */
    public static void loadImage(Context context, Object model, final ImageView imageView, Runnable onImageLoaded) {
        // 关闭磁盘缓存和缓存键验证
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE) // 完全禁用缓存
                .skipMemoryCache(true); // 禁用内存缓存

        Glide.with(context)
                .load(model)
                .signature(new ObjectKey(System.currentTimeMillis())) // 使用时间戳作为缓存键
                .apply(options)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        imageView.setImageDrawable(resource);
                        if (onImageLoaded != null) {
                            onImageLoaded.run();
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // Glide clears the target when the request is replaced or its lifecycle
                        // ends. Dropping the drawable here keeps the view from holding a resource
                        // Glide may reuse. placeholder is null because none is set on this
                        // request.
                        imageView.setImageDrawable(placeholder);
                    }
                });
    }

    /**
     * The start pose is set first because animate() runs from the view's current values: turned 90
     * degrees about Y, 80% size and transparent. It then turns back, grows and fades in over 1000
     * ms, and the overshoot briefly carries scale above 1.
     */
    public static void applyFlipInAnimation(ImageView imageView) {
        imageView.setRotationY(90f); // 从90度旋转到0度
        imageView.setScaleX(0.8f); // 稍微缩小
        imageView.setScaleY(0.8f); // 稍微缩小
        imageView.setAlpha(0f); // 确保从透明开始
        imageView.animate()
                .rotationY(0f)
                .scaleX(1f)  // 放大到原始大小
                .scaleY(1f)  // 放大到原始大小
                .alpha(1f)
                .setDuration(1000)
                .setInterpolator(new OvershootInterpolator()) // 使用OvershootInterpolator
                .start();
    }


    /**
     * Same flip-in as the ImageView overload, applied to a TextView.
     */
    public static void applyFlipInAnimation(TextView imageView) {
        imageView.setRotationY(90f); // 从90度旋转到0度
        imageView.setScaleX(0.8f); // 稍微缩小
        imageView.setScaleY(0.8f); // 稍微缩小
        imageView.setAlpha(0f); // 确保从透明开始
        imageView.animate()
                .rotationY(0f)
                .scaleX(1f)  // 放大到原始大小
                .scaleY(1f)  // 放大到原始大小
                .alpha(1f)
                .setDuration(1000)
                .setInterpolator(new OvershootInterpolator()) // 使用OvershootInterpolator
                .start();
    }

    // 加载视频中间帧作为预览图
    public static void loadImageFrame(Context context, Object model, ImageView imageView,
                                      int placeholderResId, int errorResId) {
        // model is cast to String and used as a file path, so any other model type throws
        // ClassCastException. The frame time is read on the calling thread before Glide starts.
        RequestOptions options = new RequestOptions()
                .frame(getMiddleFrameTime((String) model)) // 获取中间帧
                .placeholder(placeholderResId)
                .error(errorResId)
                .diskCacheStrategy(DiskCacheStrategy.ALL) // 使用缓存
                .dontAnimate(); // 避免动画影响切换效果

        Glide.with(context)
                .load(model)
                .apply(options)
                .thumbnail(0.1f) // 加载原图的缩略图
                .into(imageView);
    }

    /**
     * 获取视频文件中的中间帧
     *
     * @param videoPath 视频文件路径
     * @return 视频中间帧的时间（单位为微秒）
     */
    public static long getMiddleFrameTime(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Stays 0 when reading fails, which asks Glide for the frame at time 0.
        long middleFrameTime = 0;

        try {
            retriever.setDataSource(videoPath);
            // 获取视频的总时长（单位为毫秒）
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A file with no duration gives null here and parseLong throws; that or a bad path
            // lands in the catch and leaves 0. Example: a 10000 ms video gives 10000 * 1000 / 2 =
            // 5000000 microseconds.
            long videoDurationMs = Long.parseLong(duration);
            // 计算中间帧的时间（单位为微秒）
            middleFrameTime = videoDurationMs * 1000 / 2;
        } catch (Exception e) {
            // 无法读取时长时返回 0
        } finally {
            try {
                // Release runs on success and on failure. An IOException from it is rethrown
                // unchecked, so this method can still throw.
                retriever.release();
            } catch (IOException e) {
                throw new RuntimeException("Failed to release MediaMetadataRetriever", e);
            }
        }

        return middleFrameTime;
    }

    /**
     * The class lock makes enqueuing and the isLoading check atomic against loadNext. Each call
     * adds one task that decodes at 200x200 pixels, and thumbnail(0.2f) first shows a 40x40 copy.
     */
    public synchronized static void loadImageSerial(Context context, String url, ImageView imageView,
                                                    int placeholderResId, int errorResId) {
        taskQueue.offer(() -> {
            RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                    .load(url)
                    .override(200, 200) // 设置图片大小为 200x200 像素
                    .thumbnail(0.2f) // 设置缩略图为原图的 20%
                    .placeholder(placeholderResId)
                    .error(errorResId)
                    .dontAnimate(); // 取消动画，避免动画影响性能

            // Success, failure and cancellation must each call loadNext once, otherwise the queue
            // stops and isLoading stays true, so later calls only enqueue and never start.
            final boolean[] finished = {false};
            // The one-element array lets the lambda flip a captured flag. Once it is set, later
            // callbacks, such as a clear after a success, do not advance the queue a second time.
            final Runnable finish = () -> {
                if (!finished[0]) {
                    finished[0] = true;
                    loadNext();
                }
            };
            // Both listener methods return false so Glide still puts the result or the error
            // drawable on the target.
            requestBuilder.listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    finish.run();
                    return false; // 返回 false 表示 Glide 继续处理失败情况
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    finish.run();
                    return false; // 返回 false 表示 Glide 继续处理成功情况
                }
            }).into(new DrawableImageViewTarget(imageView) {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    // super keeps the default placeholder handling. A clear also ends this task,
                    // which covers a request cancelled before it finishes.
                    super.onLoadCleared(placeholder);
                    finish.run();
                }
            });
        });

        // Starts the queue only when it is idle; otherwise the running task's finish call picks up
        // this task later.
        if (!isLoading) {
            loadNext();
        }
    }

    /**
     * Runs the next task while holding the class lock, but the task only starts an asynchronous
     * Glide request. An empty queue resets isLoading so that the next loadImageSerial starts the
     * queue again.
     */
    private synchronized static void loadNext() {
        Runnable nextTask = taskQueue.poll();
        if (nextTask != null) {
            isLoading = true; // 标记开始加载
            nextTask.run();
        } else {
            isLoading = false; // 没有任务时标记为未加载
        }
    }

}
