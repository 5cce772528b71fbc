/*
 * Loads each cell's thumbnail through the shared GlideQueueManager from the YZ thumbnail URL for
 * the file name, so setGlideQueueManager must be called before the first bind.
 */
package com.milato.hihz.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.milato.hihz.yz.utils.YZCommand;

import tw.com.a_i_t.IPCamViewer.FileNode;

/**
 * YZ file grid; thumbnails come one at a time from /app/getthumbnail.
 */
public class YZDvrFileListAdapter extends DvrFileListAdapter {

    public YZDvrFileListAdapter(Context context) {
        super(context);
    }

    @Override
    protected void loadThumb(ImageView imageView, FileNode node) {
        mGlideQueueManager.load(imageView, YZCommand.getThumbNail(node.mName));
    }
}
