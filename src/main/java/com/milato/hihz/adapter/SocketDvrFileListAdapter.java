/*
 * Fills the date-grouped file grid for the socket-protocol camera. Each photo's address is built
 * from the camera host and the file's path and name, and Glide loads it.
 */
package com.milato.hihz.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.milato.hihz.R;
import com.milato.hihz.cgi.CameraCommand;
import com.milato.hihz.utils.FileUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import tw.com.a_i_t.IPCamViewer.FileNode;

/**
 * Socket-protocol file grid. The protocol has no thumbnail command: a photo shows itself, a
 * video the placeholder.
 */
public class SocketDvrFileListAdapter extends DvrFileListAdapter {

    public SocketDvrFileListAdapter(Context context) {
        super(context);
    }

    public void refresh(LinkedHashMap<String, ArrayList<FileNode>> fileMap) {
        // Always passes hasMore as true, so this form never adds the closing row.
        refresh(fileMap, true);
    }

    @Override
    protected void loadThumb(ImageView imageView, FileNode node) {
        // The parts are joined with no separators, so mFilePath must begin and end with "/" for
        // the address to be valid.
        String url = FileUtil.isImageFile(node.mName)
                ? "http://" + CameraCommand.getCameraIp() + node.mFilePath + node.mName : null;
        // For videos the model is null, so Glide shows the error image, which is the same loading
        // icon; photos load at full size rather than as thumbnails.
        Glide.with(mContext).load(url).placeholder(R.mipmap.img_loading).error(R.mipmap.img_loading).into(imageView);
    }
}
