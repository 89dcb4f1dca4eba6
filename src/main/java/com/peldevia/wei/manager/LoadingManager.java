package com.peldevia.wei.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * One modal progress dialog for the whole app, built on the Activity last passed to getInstance.
 */
public class LoadingManager {

	private static LoadingManager singleton = null;

	private Context mContext;
	private ProgressDialog mDialog;
	private DialogInterface.OnCancelListener mCancelListener;

	public static synchronized LoadingManager getInstance(Context ctx) {
		if (singleton == null) singleton = new LoadingManager();
		if (ctx != null) singleton.mContext = ctx;
		return singleton;
	}

	private LoadingManager() {
	}

	public void showLoading(String msg) {
		showLoading(msg, false);
	}

	/**
	 * Replaces any dialog still up; a null message shows the spinner alone.
	 */
	public void showLoading(String msg, boolean cancelable) {
		dismissLoading();
		mDialog = new ProgressDialog(mContext);
		mDialog.setIndeterminate(true);
		if (msg != null) mDialog.setMessage(msg);
		mDialog.setCancelable(cancelable);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mCancelListener != null) mCancelListener.onCancel(dialog);
			}
		});
		mDialog.show();
	}

	/**
	 * Listener for the cancel of the dialog now showing (or shown next); cleared on dismiss.
	 */
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		mCancelListener = listener;
	}

	public void dismissLoading() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
		mCancelListener = null;
	}
}
