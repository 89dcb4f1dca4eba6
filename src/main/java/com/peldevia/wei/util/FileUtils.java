package com.peldevia.wei.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * The file path of a file:// Uri, a MediaStore content:// Uri or a media document Uri. A
	 * content:// Uri with no file path is copied into a file of the app. null when it cannot be
	 * read.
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
		String path = getDataColumn(ctx, uri, null, null);
		if (path == null) {
			try {
				path = copyToAppFile(ctx, "photo_", uri);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return path;
	}

	/** Copies the Uri's content into a new file of the app, where the upload reads it; gives its path. */
	public static String copyToAppFile(Context ctx, String prefix, Uri uri) throws IOException {
		File file = new File(ctx.getFilesDir(), prefix + System.currentTimeMillis() + ".jpg");
		InputStream in = ctx.getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		out.close();
		return file.getAbsolutePath();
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
