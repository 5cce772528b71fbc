/*
 * Registers a JPEG in the external image media store, reusing an existing row when one matches. It
 * also formats a byte count as a readable size string, stepping by 1024.
 */
package com.milato.hihz.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class Utils {

    /**
     * Queries for a row whose title and display name both match. With no match it inserts a row
     * pointing at folder plus separator plus jpegName and returns the insert's URI. Otherwise it
     * builds a content URI from the first match's ID, or returns null when the ID column is absent
     * from the cursor.
     */
    public static Uri addImageAsApplication(ContentResolver resolver,
                                            String title, long date, String w360Folder,
                                            String jpegName) {
        String filePath = w360Folder + File.separator + jpegName;

        String[] projection = {"DISTINCT " + MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns.DISPLAY_NAME};
        String selection = new String(MediaStore.Images.ImageColumns.TITLE + "=? AND " + MediaStore.Images.ImageColumns.DISPLAY_NAME + "=?");
        String[] selectArgs = {title, jpegName};
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                selection, selectArgs, null);

        // A null cursor counts as no match, so the method goes on to insert a new row.
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues values = new ContentValues(7);
            values.put(MediaStore.Images.Media.TITLE, title);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, jpegName);
            values.put(MediaStore.Images.Media.DATE_TAKEN, date);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATA, filePath);
            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            if (columnIndex == -1) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            Long imageId = cursor.getLong(columnIndex);
            cursor.close();
            // The ID becomes the last path segment: ID 42 gives the external images URI followed
            // by "/42".
            return Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + imageId);

        }
    }

    /**
     * Divides by 1024 until the value drops under 1024 or the T unit is reached, then prints two
     * decimals and a unit letter. For example, 1572864 divided once is 1536, still at least 1024,
     * and divided again is 1.5, giving "1.50 M". Values under 1024 use plain %f and no letter, so
     * 500 gives "500.000000 ".
     */
    public static String getFileSize(double size) {
        String targetFileSize = "";

        double FileSize = 0;
        if (size < 1024) {
            FileSize = size;
            targetFileSize = String.format("%f", FileSize) + " ";
        }
        else {
            FileSize = size / 1024;
            if (FileSize < 1024) {
                targetFileSize = String.format("%.2f", FileSize) + " K";
            } else {
                FileSize = FileSize / 1024;
                if (FileSize < 1024) {
                    targetFileSize = String.format("%.2f", FileSize) + " M";
                } else {
                    FileSize = FileSize / 1024;
                    if (FileSize < 1024) {
                        targetFileSize = String.format("%.2f", FileSize) + " G";
                    } else {
                        FileSize = FileSize / 1024;
                        // T is the last unit, so 2048 T stays "2048.00 T".
                        targetFileSize = String.format("%.2f", FileSize) + " T";
                    }
                }
            }
        }
        return targetFileSize;
    }

}
