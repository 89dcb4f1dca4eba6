package com.peldevia.wei.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.peldevia.wei.R;
import com.peldevia.wei.model.ContactList;
import com.peldevia.wei.model.CountryCode;
import com.peldevia.wei.model.ShareSetting;
import com.peldevia.wei.model.YoUser;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeiUtil {

	/** The one preferences file of the app, whatever Context reads or writes it. */
	private static final String PREF_NAME = "wei_pref";

	public enum SHAREMODE {
		MSG, LOCATION
	}

	public interface SayWeiListener {
		void onFinish();
		void onNoLocation();
		void onFail();
	}

	public interface OnDialogResponse {
		void onResponse(boolean yes);
	}

	/** Phone book: country code + mobile (no "-" or "+") -> name. Kept in pref "CONTACT". */
	public static Map<String, String> contactList;

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static String readPreferences(Context ctx, String key, String defaultValue) {
		return prefs(ctx).getString(key, defaultValue);
	}

	public static void savePreferences(Context ctx, String key, String value) {
		prefs(ctx).edit().putString(key, value).commit();
	}

	/**
	 * The server's user id, "<countryCode>-<mobile>"; null if the user or a part is missing.
	 */
	public static String fullMobile(YoUser user) {
		if (user == null || user.countryCode == null || user.mobile == null) {
			return null;
		}
		return user.countryCode + "-" + user.mobile;
	}

	/**
	 * The cached phone book, loaded from pref "CONTACT" when not in memory yet (or when reload).
	 * Never null.
	 */
	public static Map<String, String> getContactList(Context ctx, boolean reload) {
		if (contactList == null || reload) {
			loadContact(ctx);
		}
		return contactList;
	}

	public static void loadContact(Context ctx) {
		String json = readPreferences(ctx, "CONTACT", "");
		ContactList saved = json.equals("") ? null : new Gson().fromJson(json, ContactList.class);
		contactList = (saved != null && saved.list != null) ? saved.list : new HashMap<String, String>();
	}

	/**
	 * The locale's share wordings from pref "SHAREWORD" (the /apps/wechat response), or null.
	 */
	private static List<String> wordings(Context ctx) {
		String json = readPreferences(ctx, "SHAREWORD", "");
		ShareSetting ss = json.equals("") ? null : new Gson().fromJson(json, ShareSetting.class);
		if (ss == null || ss.wordings == null) {
			return null;
		}
		Locale locale = ctx.getResources().getConfiguration().locale;
		if (locale.getCountry().equalsIgnoreCase("TW") || locale.getCountry().equalsIgnoreCase("HK")) {
			return ss.wordings.zh_HK;
		} else if (locale.getLanguage().equalsIgnoreCase("zh")) {
			return ss.wordings.zh_CN;
		}
		return ss.wordings.en_US;
	}

	/**
	 * Invite text in the "title|text" form; always holds a '|'.
	 */
	public static String shareMsg(Context ctx) {
		List<String> list = wordings(ctx);
		if (list == null || list.isEmpty()) {
			return ctx.getResources().getString(R.string.app_name) + "|";
		}
		return list.get(0);
	}

	/**
	 * Wording for a shared picture: the locale's second wording, else the share wording.
	 */
	public static String imageMsg(Context ctx) {
		List<String> list = wordings(ctx);
		if (list == null || list.size() < 2) {
			return shareMsg(ctx);
		}
		return list.get(1);
	}

	/**
	 * Phone country code (e.g. "86") of the SIM's country, else of the locale's; null if unknown.
	 */
	public static String localeCountryCode(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String country = tm != null ? tm.getSimCountryIso() : null;
		if (TextUtils.isEmpty(country)) {
			country = ctx.getResources().getConfiguration().locale.getCountry();
		}
		if (TextUtils.isEmpty(country)) {
			return null;
		}
		List<CountryCode> codes = CountryCode.find(CountryCode.class, "upper(code) = ?", country.toUpperCase(Locale.US));
		if (codes.isEmpty() || codes.get(0).phoneCode == null) {
			return null;
		}
		return codes.get(0).phoneCode.replace("+", "");
	}

	/** e.g. "zh_TW", "zh_CN", "en_US": language and country only, whatever the script or variant. */
	public static String getLocale(Context ctx) {
		Locale locale = ctx.getResources().getConfiguration().locale;
		return locale.getLanguage() + "_" + locale.getCountry();
	}

	/** The locale's country code, e.g. "TW", "HK", "CN". */
	public static String getCountry(Context ctx) {
		return ctx.getResources().getConfiguration().locale.getCountry();
	}

	public static ProgressDialog createProgressDialog(Context ctx) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Yes/no dialog; the answer goes to callback (false also when it is cancelled).
	 */
	public static void alertDialogShow(Context ctx, String title, String message, final OnDialogResponse callback) {
		new AlertDialog.Builder(ctx)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResponse(true);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.onResponse(false);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						callback.onResponse(false);
					}
				})
				.show();
	}

	/**
	 * Opens the dialer with "cc-mobile" as "+ccmobile".
	 */
	public static void openCallPad(String number, Context ctx) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+" + number.replace("-", "").replace("+", "")));
		ctx.startActivity(intent);
	}

	public static void shareUsingIntent(String text, Context ctx) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		ctx.startActivity(Intent.createChooser(intent, null));
	}

	public static void intentShareBitmap(Uri uri, Context ctx) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		ctx.startActivity(Intent.createChooser(intent, null));
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/** A unique WeChat transaction id: the type followed by the time. */
	public static String buildTransaction(String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
}
