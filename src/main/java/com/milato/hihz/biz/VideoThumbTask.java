/*
 * Creates a JPEG thumbnail for one video off the main thread and passes the video's entity to a
 * callback when a new thumbnail has been written. The constructor fills the entity with the source
 * path and with the thumbnail path that FileUtil.video2Thumb derives from localPath.
 * doInBackground reads one frame, scales it and saves it at that path, and onPostExecute reports
 * the result on the main thread. setCallback has to be called before the task finishes, because
 * with a null callback nothing is reported.
 */
package com.milato.hihz.biz;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import com.milato.hihz.entity.DVRFileItemEntity;
import com.milato.hihz.http.HttpResultBean;
import com.milato.hihz.http.TaskCallback;
import com.milato.hihz.utils.FileUtil;
import com.milato.hihz.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * @description The video thumb create thread for local
 */
public class VideoThumbTask extends AsyncTask<Void, Void, Boolean> {

    private String Tag = getClass().getSimpleName();

    private TaskCallback callback = null;

    private MediaMetadataRetriever mRetriever = null;
    private DVRFileItemEntity entity = null;
    private int width = 240;
    private int height = 180;


    public VideoThumbTask(String localPath, String filePath) {

        mRetriever = new MediaMetadataRetriever();
        entity = new DVRFileItemEntity();

        // The thumbnail location comes from localPath, but the frame is read from filePath, so the
        // two paths can differ.
        String tumbPath = FileUtil.video2Thumb(localPath);
        entity.setName(localPath);
        entity.setThumb(tumbPath);
        entity.setPath(filePath);
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Bitmap bitmap = null;
        Boolean ret = false;
        LogUtils.E(Tag, "1  " + new File(entity.getThumb()).toString());
        // An existing thumbnail returns false at once, so the callback fires only for thumbnails
        // made by this run.
        if(new File(entity.getThumb()).exists()){
            return ret;
        }
        BufferedOutputStream os = null;
        try {
            mRetriever.setDataSource(entity.getPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The time is in microseconds, so 1000000 asks for the sync frame nearest the
                // one-second mark. The scaled call exists only from O_MR1 on, so older devices get
                // a full-size frame.
                bitmap = mRetriever.getScaledFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC,width, height);
            } else {
                bitmap = mRetriever.getFrameAtTime(1000000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }

        }  catch (Exception e) {
            if(e.getMessage() != null)
                LogUtils.E(Tag, "2  " + e.getMessage());
        } finally {
            // The retriever is released whether extraction worked or not, so an instance reads one
            // source. A failure to release is rethrown unchecked instead of becoming a false
            // result.
            if(mRetriever != null) {
                try {
                    mRetriever.release();
                }catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        if (bitmap != null) {
            File tf = new File(entity.getThumb()).getParentFile();
            try {
                // Scaling to exactly 240x180 ignores the frame's aspect ratio, so a 1920x1080
                // frame is stretched to 4:3.
                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                if(tf != null && !tf.exists())
                    tf.mkdirs();
                // Any failure from here on is swallowed, which leaves ret false.
                os= new BufferedOutputStream(new FileOutputStream(new File(entity.getThumb())));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                ret = true;
                LogUtils.E(Tag, "3  ");
            } catch (Exception e) {

            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
        }

        return ret;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        LogUtils.E(Tag, "4  ");
        if (callback != null && aBoolean) {
            LogUtils.E(Tag, "5  ");
            HttpResultBean bean = new HttpResultBean();
            bean.setObj(entity);
            callback.onResult(bean);
        }


    }

    public void setCallback(TaskCallback callback) {
        this.callback = callback;
    }
}
