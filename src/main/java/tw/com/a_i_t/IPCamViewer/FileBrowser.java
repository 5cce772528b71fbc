/*
 * Fetches one page of a camera folder listing over HTTP and turns the XML reply into FileNode
 * entries. retrieveFileList clears the shared list and builds the query from the stored CGI URL
 * and page size. It then streams the reply through a pull parser that gathers each file element's
 * child texts. Callers read getFileList and isCompleted afterwards, both of which reflect only the
 * latest call, and pass the returned offset as the next from.
 */
package tw.com.a_i_t.IPCamViewer;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages through a camera folder with the CGI "dir" action:
 * cgiUrl?action=dir&property=DIR&format=FMT&count=N&from=K&camid=C. The reply is XML with one
 * &lt;file&gt; element (name, format, size, attr, time) per entry.
 */
public class FileBrowser {

    private static final String TAG = "FileBrowser";

    private final URL mUrl;
    private final int mCount;
    private boolean mIsCompleted = false;
    private final List<FileNode> mFileList = new ArrayList<>();

    public FileBrowser(URL cgiUrl, int count) {
        mUrl = cgiUrl;
        mCount = count;
    }

    /**
     * Fetches the page starting at from into getFileList(); returns where the next page starts.
     */
    public int retrieveFileList(int camId, String directory, FileNode.Format format, int from) {
        // The list is cleared before the request, so after a failure it holds only entries parsed
        // before the error, never the previous page.
        mFileList.clear();
        int received = 0;
        boolean failed = false;
        HttpURLConnection conn = null;
        try {
            // The base is mUrl's string form; directory and camId are appended as given, without
            // URL encoding, and format is appended as its enum constant name.
            URL url = new URL(mUrl + "?action=dir&property=" + directory + "&format=" + format
                    + "&count=" + mCount + "&from=" + from + "&camid=" + camId);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            InputStream in = conn.getInputStream();
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(in, "UTF-8");
            String name = null, fmt = null, size = null, attr = null, time = null, tag = null;
            // Text is kept only while a tag is open; the tag name routes the trimmed text into one
            // of five fields, and text under any other tag is dropped.
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("file".equalsIgnoreCase(tag)) {
                        // Resetting on each new file element keeps values from the previous entry
                        // from leaking into one that lacks a child.
                        name = fmt = size = attr = time = null;
                    }
                } else if (ev == XmlPullParser.TEXT && tag != null) {
                    String text = parser.getText().trim();
                    switch (tag.toLowerCase()) {
                        case "name": name = text; break;
                        case "format": fmt = text; break;
                        case "size": size = text; break;
                        case "attr": attr = text; break;
                        case "time": time = text; break;
                    }
                } else if (ev == XmlPullParser.END_TAG) {
                    // Clearing tag on every end tag stops the whitespace between elements from
                    // overwriting a field with an empty string.
                    tag = null;
                    if ("file".equalsIgnoreCase(parser.getName())) {
                        // received counts every file element, rejected ones included, so the
                        // offset and the completion test follow what the camera sent, not the list
                        // size.
                        received++;
                        // A nameless entry makes FileNode throw; it is logged and skipped, and
                        // parsing continues.
                        try {
                            mFileList.add(new FileNode(name, toFormat(fmt), toLong(size), attr, time));
                        } catch (FileBrowserModel.ModelException e) {
                            Log.w(TAG, e.getMessage());
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            Log.e(TAG, "retrieveFileList " + directory + " : " + e);
            failed = true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // With count 100, receiving 37 marks the folder complete, while exactly 100 leaves room
        // for another page; a failed request never marks completion.
        mIsCompleted = !failed && received < mCount;
        // After a failure this still advances by whatever was counted before the error; a refused
        // connection from 0 returns 0.
        return from + received;
    }

    /**
     * Case-insensitive match on the constant name; a null or unknown format falls back to all.
     */
    private static FileNode.Format toFormat(String fmt) {
        for (FileNode.Format f : FileNode.Format.values()) {
            if (f.name().equalsIgnoreCase(fmt)) {
                return f;
            }
        }
        return FileNode.Format.all;
    }

    /**
     * A missing or non-numeric size becomes 0.
     */
    private static long toLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The entries of the last page retrieved. */
    public List<FileNode> getFileList() {
        return mFileList;
    }

    /** True when the last page was not full, i.e. the folder has no more entries. */
    public boolean isCompleted() {
        return mIsCompleted;
    }
}
