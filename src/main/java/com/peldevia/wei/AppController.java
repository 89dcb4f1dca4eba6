package com.peldevia.wei;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.orm.SugarApp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: Sugar's context and the owner of the one app-wide Volley queue.
 * The system property "wei.server" (scheme://host[:port]) points every request of the queue at
 * that server: scheme and host are replaced, path and query are kept, and the host named in the code
 * goes along in the X-Forwarded-Host header. Unset, URLs stay as written.
 */
public class AppController extends SugarApp {

	public static final String TAG = AppController.class.getSimpleName();

	public enum PREFERENCE_KEY {
		REGID
	}

	private static AppController mInstance;

	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
	}

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	private RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
				@Override
				public String rewriteUrl(String originalUrl) {
					return toServer(originalUrl);
				}
			}) {
				// The server still learns which of the app's hosts a request was meant for.
				@Override
				public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
						throws IOException, AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>(additionalHeaders);
					if (!TextUtils.isEmpty(System.getProperty("wei.server"))) {
						headers.put("X-Forwarded-Host", Uri.parse(request.getUrl()).getHost());
					}
					return super.executeRequest(request, headers);
				}
			});
		}
		return mRequestQueue;
	}

	public <T> void addToAuthQueue(Request<T> req, String tag) {
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		getRequestQueue().add(req);
	}

	/**
	 * "https://api.example/v1/users?x=1" with wei.server "http://127.0.0.1:8089" gives
	 * "http://127.0.0.1:8089/v1/users?x=1".
	 */
	private static String toServer(String url) {
		String server = System.getProperty("wei.server");
		int scheme = url.indexOf("://");
		if (TextUtils.isEmpty(server) || scheme < 0) {
			return url;
		}
		int path = url.indexOf('/', scheme + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}
}
