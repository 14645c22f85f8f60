/*
 * Decodes barcodes from camera preview frames, one frame at a time through one-shot callbacks. The
 * decoded text is used in one of three ways: it is returned to a calling app for ACTION_SCAN, used
 * as a server address to open a SocketThread, or sent over that connection once MessageHandler has
 * set isContentServer. Preview starts only when both onResume has opened the camera and
 * surfaceCreated has supplied a holder, whichever comes second. A failed decode re-arms the
 * callback at once, while a successful one re-arms it through the handler after
 * RESTART_PREVIEW_DELAY.
 */
package com.prilatia.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.prilatia.client.android.network.MessageHandler;
import com.prilatia.client.android.network.ProgressHandle;
import com.prilatia.client.android.network.SocketThread;

import java.io.IOException;

/**
 * 扫描界面：未连接时扫描的是电脑端服务器地址（host 或 host:port），连接后扫描的条码发送到服务器
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback, Handler.Callback {

	// 其他应用调用扫描的 action，结果放在 SCAN_RESULT 中返回
	public static final String ACTION_SCAN = "com.prilatia.client.android.SCAN";
	public static final String SCAN_RESULT = "SCAN_RESULT";
	// SocketThread 的默认端口
	private static final int DEFAULT_PORT = 8899;
	// 扫描成功后暂停一会儿再继续，同一个条码不会每一帧都发送
	private static final long RESTART_PREVIEW_DELAY = 1500L;

	// 是否已连接服务器，由 MessageHandler 设置
	public boolean isContentServer = false;

	/**
	 * Set once in onCreate; decides whether handleDecode ends the activity with a result or works
	 * with the server.
	 */
	private IntentSource source = null;
	/**
	 * One reader is reused for every frame.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Constructed with the activity, so it posts to that thread's looper; the only message it
	 * handles here is restart_preview.
	 */
	private final Handler handler = new Handler(this);
	/**
	 * Package-private so ScanRun can feed frames to it; null between onPause and the next
	 * onResume.
	 */
	Camera camera = null;
	private SurfaceHolder surfaceHolder = null;
	private TextView statusView = null;
	private TextView statusServer = null;
	/**
	 * Holds at most one live connection; connect replaces it on each new address.
	 */
	private SocketThread socketThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		statusView = findViewById(R.id.status_view);
		statusServer = findViewById(R.id.status_server);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		// Only this exact action returns a result; a launcher start with ACTION_MAIN gives NONE.
		source = ACTION_SCAN.equals(getIntent().getAction()) ? IntentSource.NATIVE_APP_INTENT
				: IntentSource.NONE;
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// startPreview returns early without a surface, so surfaceCreated starts the preview when
		// the surface comes later.
		startPreview();
	}

	@Override
	protected void onPause() {
		// Drops a pending restart so it cannot re-arm a camera that onResume opens later.
		handler.removeMessages(R.id.restart_preview);
		if (camera != null) {
			// The callback is cleared before release so no frame is delivered for a released
			// camera.
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (socketThread != null) {
			// Only destroy closes the connection; a pause keeps it open.
			socketThread.DisConnect();
		}
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	/**
	 * 相机和预览界面都准备好后开始预览，每次只取一帧
	 */
	private void startPreview() {
		if (camera == null || surfaceHolder == null) {
			return;
		}
		try {
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException e) {
			// On failure the preview is not started and nothing retries until the next onResume or
			// surfaceCreated.
			statusView.setText(e.getMessage());
			return;
		}
		camera.startPreview();
		// A one-shot callback delivers one frame and then disarms, so every path that wants
		// another frame must arm it again.
		camera.setOneShotPreviewCallback(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The restart is ignored if the camera was released meanwhile.
		if (msg.what == R.id.restart_preview && camera != null) {
			camera.setOneShotPreviewCallback(this);
		}
		return true;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The full frame is decoded without mirroring; PlanarYUVLuminanceSource reads the first
		// width*height bytes as luminance.
		Camera.Size size = camera.getParameters().getPreviewSize();
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false))));
		} catch (ReaderException e) {
			// 没有条码，立即读取下一帧
			camera.setOneShotPreviewCallback(this);
			return;
		}
		// The callback stays disarmed on success; handleDecode schedules its re-arming.
		handleDecode(result.getText());
	}

	private void handleDecode(String text) {
		statusView.setText(text);
		if (source == IntentSource.NATIVE_APP_INTENT) {
			// 结果返回给调用的应用，不连接也不发送
			setResult(RESULT_OK, new Intent(ACTION_SCAN).putExtra(SCAN_RESULT, text));
			finish();
			return;
		}
		// Until connected, every decoded text, including a product code, is taken as an address.
		if (isContentServer) {
			socketThread.SendMessage(text);
		} else {
			connect(text);
		}
		// Both branches end here, so scanning resumes after 1.5 s; only the result branch returns
		// earlier.
		handler.sendEmptyMessageDelayed(R.id.restart_preview, RESTART_PREVIEW_DELAY);
	}

	/**
	 * 连接扫描到的服务器地址，host 或 host:port
	 */
	private void connect(String address) {
		String host = address;
		int port = DEFAULT_PORT;
		int colon = address.lastIndexOf(':');
		String portText = address.substring(colon + 1);
		if (colon > 0 && portText.matches("\\d{1,5}") && Integer.parseInt(portText) <= 65535) {
			host = address.substring(0, colon);
			port = Integer.parseInt(portText);
		}
		if (socketThread != null) {
			// The old thread is disconnected first, so a new address never leaves two connections
			// open.
			socketThread.DisConnect();
		}
		socketThread = new SocketThread(new MessageHandler(statusServer, this),
				new ProgressHandle(this), host, port);
		socketThread.start();
	}
}
