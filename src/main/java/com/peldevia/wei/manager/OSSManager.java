package com.peldevia.wei.manager;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Image storage on the app's server: upload (PUT {base}/v1/images -> {"id":...}) and the
 * download URLs {base}/v1/images/{id}. {base} is the "wei.server" setting, else
 * https://api.example.
 */
public class OSSManager {

	private static final String DEFAULT_BASE = "https://api.example";

	private static String base() {
		String server = System.getProperty("wei.server");
		return TextUtils.isEmpty(server) ? DEFAULT_BASE : server;
	}

	/**
	 * Uploads the file and returns its image id. Blocks: call it off the main thread. Any failure
	 * throws.
	 */
	public static String putImageObject(Context ctx, String localFilePath) throws Exception {
		File file = new File(localFilePath);
		HttpURLConnection conn = (HttpURLConnection) new URL(base() + "/v1/images").openConnection();
		try {
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setConnectTimeout(60000);
			conn.setReadTimeout(60000);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setFixedLengthStreamingMode((int) file.length());
			InputStream in = new FileInputStream(file);
			OutputStream out = conn.getOutputStream();
			try {
				copy(in, out);
			} finally {
				in.close();
				out.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("image upload failed: HTTP " + code);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream response = conn.getInputStream();
			try {
				copy(response, body);
			} finally {
				response.close();
			}
			return new JSONObject(body.toString("UTF-8")).getString("id");
		} finally {
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}

	/** null for a missing id (null, "" or "null"), so Glide shows its error image. */
	public static String getImageUrl(String imageId) {
		if (isMissing(imageId)) return null;
		return base() + "/v1/images/" + imageId;
	}

	/** The valley variant, with the app's logo. */
	public static String getImageUrlWithLogo(String imageId) {
		if (isMissing(imageId)) return null;
		return base() + "/v1/images/" + imageId + "?logo=1";
	}

	public static String getProfileUrl(String profilePicId) {
		return getImageUrl(profilePicId);
	}

	private static boolean isMissing(String id) {
		return TextUtils.isEmpty(id) || id.equals("null");
	}
}
