/*
 * Fills FlyTuManager's shared video, photo and document lists from the media store, one page at a
 * time. Each query clears its list first, so a null cursor or a page past the end leaves the list
 * empty. Rows are sorted by modified date, newest first, and a page is read by absolute cursor
 * position. Each video also gets a cached JPEG thumbnail path.
 */
package com.video.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.video.FlyTuManager;
import com.video.bean.DocumentFile;
import com.video.bean.PhotoBean;
import com.video.bean.VideoBean;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Reads one page (pageNo from 0, maxCount rows, newest first) of the media store's videos, images
 * or documents into FlyTuManager's lists, replacing what they held.
 */
public class MediaFileUtil {
    private static final String TAG = "MediaFileUtil";

    /** The documents a receiver opens. */
    private static final String[] DOC_MIME_TYPES = {"application/pdf", "text/plain", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"};

    public static void queryVideos(Context context, int pageNo, int maxCount) {
        List<VideoBean> list = FlyTuManager.getInstance().videoBeanList;
        list.clear();
        // The column indices below follow this projection: 0 is the id, 1 the path, 2 the name and
        // 3 the duration.
        Cursor cursor = query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION}, null, null);
        if (cursor == null) {
            return;
        }
        // Page 2 with maxCount 20 reads positions 40 to 59. The loop ends early when
        // moveToPosition fails past the last row, so a short last page yields fewer entries.
        for (int n = 0; n < maxCount && cursor.moveToPosition(pageNo * maxCount + n); n++) {
            VideoBean bean = new VideoBean();
            bean.video_path = cursor.getString(1);
            bean.video_displayName = cursor.getString(2);
            bean.video_duration = cursor.getLong(3);
            bean.video_thumb_path = thumbnail(context, cursor.getLong(0), bean.video_path);
            list.add(bean);
        }
        cursor.close();
    }

    public static void queryImages(Context context, int pageNo, int maxCount) {
        List<PhotoBean> list = FlyTuManager.getInstance().photoBeanList;
        list.clear();
        Cursor cursor = query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME}, null, null);
        if (cursor == null) {
            return;
        }
        for (int n = 0; n < maxCount && cursor.moveToPosition(pageNo * maxCount + n); n++) {
            PhotoBean bean = new PhotoBean();
            bean.image_path = cursor.getString(0);
            bean.image_name = cursor.getString(1);
            list.add(bean);
        }
        cursor.close();
    }

    public static void queryDocuments(Context context, int pageNo, int maxCount) {
        List<DocumentFile> list = FlyTuManager.getInstance().documentFileList;
        list.clear();
        // Builds one placeholder per MIME type, giving "IN (?,?,?,?,?,?,?,?)" for the eight types,
        // so the array can be passed as the selection arguments.
        StringBuilder in = new StringBuilder(MediaStore.Files.FileColumns.MIME_TYPE + " IN (?");
        for (int i = 1; i < DOC_MIME_TYPES.length; i++) {
            in.append(",?");
        }
        Cursor cursor = query(context, MediaStore.Files.getContentUri("external"), new String[]{MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED}, in.append(")").toString(), DOC_MIME_TYPES);
        if (cursor == null) {
            return;
        }
        for (int n = 0; n < maxCount && cursor.moveToPosition(pageNo * maxCount + n); n++) {
            DocumentFile doc = new DocumentFile();
            doc.path = cursor.getString(0);
            doc.displayName = cursor.getString(1);
            doc.size = cursor.getLong(2);
            doc.modified_date = cursor.getLong(3);
            // The extension is the text after the last dot, lowercased, so "a/Report.PDF" gives
            // "pdf". A path with no dot gives the whole path lowercased, because lastIndexOf
            // returns -1 and the substring starts at 0.
            doc.doc_type = doc.path.substring(doc.path.lastIndexOf('.') + 1).toLowerCase();
            list.add(doc);
        }
        cursor.close();
    }

    private static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs) {
        // Every query sorts by DATE_MODIFIED descending, so page 0 holds the newest files.
        return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
    }

    /** A JPEG of the video's first frame in the cache dir, or null when none can be made. */
    private static String thumbnail(Context context, long id, String videoPath) {
        // The cache file is named by the media store id, so a thumbnail made once is reused on
        // later pages and calls without decoding the video again.
        File file = new File(context.getCacheDir(), "video_thumb_" + id + ".jpg");
        if (!file.exists()) {
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            if (bitmap == null) {
                return null;
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The JPEG is written at quality 80 of 100. A write failure is logged and returns
                // null, so that video has no thumbnail path.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (Exception e) {
                Log.e(TAG, "thumbnail " + videoPath, e);
                return null;
            }
        }
        return file.getAbsolutePath();
    }
}
