package com.prilatia.client.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * 扫描界面
 */
public class CaptureActivity extends Activity {

	// 是否已连接服务器，由 MessageHandler 设置
	public boolean isContentServer = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
	}
}
