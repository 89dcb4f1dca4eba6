package com.peldevia.wei.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtils {

	/**
	 * The file path of a file:// Uri, a MediaStore content:// Uri or a media document Uri;
	 * null when it cannot be found.
	 */
	public static String getPath(Context ctx, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(ctx, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// The document id is "<type>:<row id>", e.g. "image:42".
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			return getDataColumn(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns._ID + " = ?", new String[] { split[split.length - 1] });
		}
		return getDataColumn(ctx, uri, null, null);
	}

	private static String getDataColumn(Context ctx, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
