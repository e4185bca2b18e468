/*
 * Builds and shows an AlertDialog with a title, a message and either one OK button or OK plus
 * Cancel, and reports the pressed button to an optional Callback. Each static helper and show
 * overload turns resource ids into strings and fills in defaults, then passes everything to
 * show(String, String, Type, Callback), the one method that uses AlertDialog.Builder. Button
 * labels and the cancelable setting live in fields and are read only when that final show runs, so
 * they must be set on the same instance beforehand. The static helpers create a fresh instance
 * each time, so their dialogs use the platform OK/Cancel labels and cannot be cancelled.
 */
package com.fenralio.android.allways.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenralio.android.allways.R;

public class CommonAlertDialog {

	/**
	 * BUTTON1 and BUTTON2 are the deprecated aliases of DialogInterface.BUTTON_POSITIVE and
	 * BUTTON_NEGATIVE, so these constants match the which value a Callback receives.
	 */
	public static final int BUTTON_OK = AlertDialog.BUTTON1;
	public static final int BUTTON_CANCEL = AlertDialog.BUTTON2;

	public interface Callback {
		void onClick(int which);
	}

	public enum Type {
		OK, OK_CANCEL
	}

	private Context mContext;
	private String mOkBtnText;
	private String mCancelBtnText;
	/**
	 * Defaults to false, so unless setCancelable(true) is called, Back or a touch outside does
	 * nothing and only the dialog's buttons close it.
	 */
	private boolean mIsCancelable;

	public CommonAlertDialog(Context context) {
		this.mContext = context;
	}

	public static void showOkDialog(Context context, int resId) {
		new CommonAlertDialog(context).show(resId);
	}

	public static void showOkDialog(Context context, String message) {
		new CommonAlertDialog(context).show(message);
	}

	public static void showOkDialog(Context context, int resId, Callback callback) {
		new CommonAlertDialog(context).show(resId, callback);
	}

	public static void showOkDialog(Context context, String message, Callback callback) {
		new CommonAlertDialog(context).show(message, callback);
	}

	public static void showOkCancelDialog(Context context, int resId) {
		new CommonAlertDialog(context).show(resId, Type.OK_CANCEL, null);
	}

	public static void showOkCancelDialog(Context context, int resId, Callback callback) {
		new CommonAlertDialog(context).show(resId, Type.OK_CANCEL, callback);
	}

	public static void showOkCancelDialog(Context context, String message, Callback callback) {
		new CommonAlertDialog(context).show(message, Type.OK_CANCEL, callback);
	}

	public static void showOkCancelDialog(Context context, int resIdTitle, int resIdMessage, Callback callback) {
		new CommonAlertDialog(context).show(resIdTitle, resIdMessage, Type.OK_CANCEL, callback);
	}

	public static void showOkCancelDialog(Context context, String title, String message, Callback callback) {
		new CommonAlertDialog(context).show(title, message, Type.OK_CANCEL, callback);
	}

	public void setButtonText(int buttonId, int resId) {
		setButtonText(buttonId, mContext.getString(resId));
	}

	/**
	 * Accepts only BUTTON_OK and BUTTON_CANCEL and throws IllegalArgumentException for any other
	 * id. A null text brings back the platform default label when show runs.
	 */
	public void setButtonText(int buttonId, String text) {
		switch (buttonId) {
		case BUTTON_OK:
			mOkBtnText = text;
			break;
		case BUTTON_CANCEL:
			mCancelBtnText = text;
			break;
		default:
			throw new IllegalArgumentException("Not Supported Button Identifier : " + buttonId);
		}
	}

	public void setCancelable(boolean isCancelable) {
		mIsCancelable = isCancelable;
	}

	public void show(int resId) {
		show(resId, null);
	}

	public void show(String message) {
		show(message, null);
	}

	/**
	 * Overloads without a title use the alert_title_info string, and unless a Type is passed they
	 * show a single OK button.
	 */
	public void show(int resId, Callback callback) {
		show(mContext.getString(R.string.alert_title_info), mContext.getString(resId), Type.OK, callback);
	}

	public void show(String message, Callback callback) {
		show(mContext.getString(R.string.alert_title_info), message, Type.OK, callback);
	}

	public void show(int resId, Type type, Callback callback) {
		show(mContext.getString(R.string.alert_title_info), mContext.getString(resId), type, callback);
	}

	public void show(String message, Type type, Callback callback) {
		show(mContext.getString(R.string.alert_title_info), message, type, callback);
	}

	public void show(int resIdTitle, int resIdMessage, Callback callback) {
		show(mContext.getString(resIdTitle), mContext.getString(resIdMessage), Type.OK, callback);
	}

	public void show(int resIdTitle, String message, Callback callback) {
		show(mContext.getString(resIdTitle), message, Type.OK, callback);
	}

	public void show(int resIdTitle, int resIdMessage, Type type, Callback callback) {
		show(mContext.getString(resIdTitle), mContext.getString(resIdMessage), type, callback);
	}

	public void show(String title, String message, Type type, final Callback callback) {
		
		// Any exception raised while building or showing the dialog is printed and dropped, so
		// callers get no sign that nothing appeared. A null type also ends up here, because
		// switching on a null enum throws.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setCancelable(mIsCancelable);
			builder.setTitle(title);
			builder.setMessage(message);
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The callback runs before dismiss and receives the platform button constant,
					// for example BUTTON_OK for the positive button.
					if (callback != null) {
						callback.onClick(which);
					}
					dialog.dismiss();
				}
			};
			
			String okText = (mOkBtnText == null) ? mContext.getString(android.R.string.ok) : mOkBtnText;
			
			switch (type) {
			case OK:
				builder.setPositiveButton(okText, listener);
				break;
			case OK_CANCEL:
				builder.setPositiveButton(okText, listener);
				builder.setNegativeButton((mCancelBtnText == null) ? mContext.getString(android.R.string.cancel) : mCancelBtnText, listener);
				break;
			default:
				break;
			}
			
			builder.create().show();
		
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
}
