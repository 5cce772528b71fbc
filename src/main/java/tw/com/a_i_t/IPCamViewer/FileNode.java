/*
 * Carries one camera file's metadata together with UI state that list screens set on it: selection
 * and a loaded thumbnail. Both constructors reject a null or empty name. The four-argument one
 * adds the folder for bare names and fixes size at 0 and attr at empty. Ordering compares time
 * strings, then names.
 */
package tw.com.a_i_t.IPCamViewer;

import android.graphics.Bitmap;
import android.text.TextUtils;

/**
 * One file on the camera. mName is its path (absolute for CGI cameras), mTime "yyyy-MM-dd HH:mm:ss".
 */
public class FileNode implements Comparable<FileNode> {

    public enum Format {
        all, mov, mp4, ts, bad, jpeg, jpg, png
    }

    public String mName;
    public Format mFormat;
    /** Size in bytes. */
    public long mSize;
    public String mAttr;
    public String mTime;
    /** Folder of the file when mName is a bare name (socket cameras). */
    public String mFilePath;
    public boolean mSelected;
    public boolean isLoadThumbFinish;
    public Bitmap thumbBitmap;

    public FileNode(String name, Format format, long size, String attr, String time) throws FileBrowserModel.ModelException {
        if (TextUtils.isEmpty(name)) {
            throw new FileBrowserModel.ModelException("file without name");
        }
        mName = name;
        mFormat = format;
        mSize = size;
        mAttr = attr;
        mTime = time;
    }

    public FileNode(String name, Format format, String filePath, String time) throws FileBrowserModel.ModelException {
        this(name, format, 0, "", time);
        mFilePath = filePath;
    }

    public boolean ismSelected() {
        return mSelected;
    }

    public void setmSelected(boolean selected) {
        mSelected = selected;
    }

    /** Oldest first, by time and then name. */
    @Override
    public int compareTo(FileNode other) {
        // String.valueOf turns a null time into the text "null" instead of throwing; plain text
        // comparison matches time order only because the time format has fixed width.
        int c = String.valueOf(mTime).compareTo(String.valueOf(other.mTime));
        return c != 0 ? c : mName.compareTo(other.mName);
    }
}
