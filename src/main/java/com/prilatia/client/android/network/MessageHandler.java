/*
 * Turns each status string posted by the socket threads into feedback on the capture activity. The
 * exact text "已连接服务器" sets its isContentServer flag and shows a toast. Any other text clears the
 * flag and opens an alert dialog. Every message is also written to the server text view.
 */
package com.prilatia.client.android.network;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.prilatia.client.android.CaptureActivity;
import com.prilatia.client.android.R;

/**
 * 客户端消息处理类
 * 
 */
public class MessageHandler extends Handler {

	private TextView tvServer = null;
	private CaptureActivity ca = null;

	public MessageHandler(TextView tvServer, CaptureActivity ca) {
		this.tvServer = tvServer;
		this.ca = ca;
	}

	@Override
	public void handleMessage(Message msg) {
		// 客户端连接远程服务器
		if (msg.obj.toString().equals("已连接服务器")) {
			ca.isContentServer = true;
			Toast.makeText(ca, msg.obj.toString(), Toast.LENGTH_LONG).show();
		} else {
			// Error texts such as "已断开服务器" or an exception message all land here.
			ca.isContentServer = false;
			new AlertDialog.Builder(ca).setTitle(R.string.app_name)
					.setMessage(msg.obj.toString())
					.setNegativeButton("确定", null).show();
		}
		tvServer.setText(msg.obj.toString());
	}
}
