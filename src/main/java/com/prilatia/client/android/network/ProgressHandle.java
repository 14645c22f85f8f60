/*
 * Shows or hides one progress dialog on the capture activity according to msg.arg1: 1 shows it
 * with msg.obj as the text, and any other value dismisses it.
 */
package com.prilatia.client.android.network;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.prilatia.client.android.CaptureActivity;

/**
 * 显示服务器连接进度
 */
public class ProgressHandle extends Handler {

	private CaptureActivity ca = null;
	private ProgressDialog progressDialog = null;

	public ProgressHandle(CaptureActivity ca) {
		this.ca = ca;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		if (msg.arg1 == 1) {
			// The dialog is created once and reused, so repeated show requests replace the text of
			// the same dialog rather than stacking new ones.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(ca);
				progressDialog.setIndeterminate(false);
			}
			progressDialog.setTitle("扫描宝");
			progressDialog.setMessage(msg.obj.toString());
			progressDialog.show();
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}
}
