/*
 * Keeps one DialogHost per Context in a static map, created on demand and guarded by SYNC_ROOT; an
 * entry stays until removeCache is called for that context. Each host holds at most one
 * ProgressDialog. The show methods reuse it, update its title, message and cancelable flag, and
 * show it only if hidden. changeStyle and showProgressDialog(int) replace it with a new one. Only
 * the map access is synchronized.
 */
package com.cybelix.game.android.ui;

import android.app.ProgressDialog;
import android.content.Context;

import com.cybelix.game.android.app.AppContext;

import java.util.HashMap;

public class DialogHost {

	private static final HashMap<Context, DialogHost> DIALOG_HOSTS = new HashMap<Context, DialogHost>();
	private static final Object SYNC_ROOT = new Object();

	public static final DialogHost getDialogHost(Context activity) {
		synchronized (SYNC_ROOT) {
			DialogHost host;
			if (DIALOG_HOSTS.containsKey(activity)) {
				host = DIALOG_HOSTS.get(activity);
			} else {
				host = new DialogHost(activity);
				DIALOG_HOSTS.put(activity, host);
			}
			return host;
		}
	}
	
	public static final void removeCache(Context context) {
		synchronized (SYNC_ROOT) {
			DIALOG_HOSTS.remove(context);
		}
	}

	private final Context mContext;
	private ProgressDialog mProgressDialog;

	private DialogHost(Context context) {
		mContext = context;
	}


	public void showProgressDialog(CharSequence msg) {
		showProgressDialog(AppContext.getInstance().getAppLabel(), msg, false);
	}

	public void showProgressDialog(CharSequence title, CharSequence msg,
			boolean cancelable) {
		// The style is fixed when the dialog is created: a horizontal dialog made earlier is
		// reused here unchanged, and the same holds the other way round, so changeStyle is the way
		// to switch styles.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setIndeterminate(true);
		}
		mProgressDialog.setTitle(title);
		mProgressDialog.setMessage(msg);
		mProgressDialog.setCancelable(cancelable);
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}
	
	public void showHorizontalProgressDialog(CharSequence msg) {
		showHorizontalProgressDialog(AppContext.getInstance().getAppLabel(), msg, false);
	}

	public void showHorizontalProgressDialog(CharSequence title, CharSequence msg,
			boolean cancelable) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setIndeterminate(true);
		}
		mProgressDialog.setTitle(title);
		mProgressDialog.setMessage(msg);
		mProgressDialog.setCancelable(cancelable);
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	public void dismissProgressDialog() {
		if (mProgressDialog != null) {
			// The instance is kept after dismissing, so the next show call reopens the same
			// dialog.
			mProgressDialog.dismiss();
		}
	}
	
	public void changeStyle(int newStyle, int newMsgId) {
		dismissProgressDialog();
		// Dropping the instance makes the next show build a fresh dialog in the requested style,
		// titled with the app label and not cancelable; any other style value leaves no dialog at
		// all.
		mProgressDialog = null;
		switch (newStyle) {
		case ProgressDialog.STYLE_SPINNER:
			showProgressDialog(mContext.getText(newMsgId));
			break;
		case ProgressDialog.STYLE_HORIZONTAL:
			showHorizontalProgressDialog(mContext.getText(newMsgId));
			break;
		default:
			break;
		}
	}
	
	public void showProgressDialog(int msgId) {
		dismissProgressDialog();
		// Always a new spinner dialog with no title set, replacing whatever was held before.
		final ProgressDialog dlg = new ProgressDialog(mContext);
		dlg.setIndeterminate(true);
		dlg.setMessage(mContext.getText(msgId));
		dlg.show();
		mProgressDialog = dlg;
	}
	
	public ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}

}
