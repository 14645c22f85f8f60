/*
 * Helpers shared with CaptureActivityTest, plus run(), which chains them for a manual session.
 * start opens the activity with its surface, and then for each code run records the latest toast
 * and dialog, scans, settles, and prints the status lines and anything new. scan reaches the armed
 * one-shot callback through the Robolectric camera shadow, and settle pumps the main looper so
 * that replies from SocketThread take effect.
 */
package com.prilatia.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app in its host: CaptureActivity as the launcher starts it, one camera frame for each
 * code of -Dcodes (comma separated), and what the screen then shows.
 * mvn -q test -Dtest=ScanRun -Dcodes=127.0.0.1:8899,6901234567892
 */
@RunWith(RobolectricTestRunner.class)
public class ScanRun {

	@Test
	public void run() throws Exception {
		CaptureActivity activity =
				start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		// The default "" splits to a single empty item, which is skipped, so without -Dcodes
		// nothing is scanned; empty items from ",," are skipped too.
		for (String code : System.getProperty("codes", "").split(",")) {
			if (code.isEmpty()) {
				continue;
			}
			String toast = ShadowToast.getTextOfLatestToast();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Read before the scan: only a scan made while unconnected is an address worth waiting
			// for.
			boolean connecting = !activity.isContentServer;
			System.out.println("scan: " + code);
			scan(activity, code);
			// Waits for the connection to succeed or for a new error dialog; when already
			// connected it stops at once.
			settle(() -> !connecting || activity.isContentServer
					|| isMessageDialog(ShadowDialog.getLatestDialog(), dialog));
			System.out.println("  status line: " + text(activity, R.id.status_view));
			System.out.println("  server line: " + text(activity, R.id.status_server));
			if (ShadowToast.getTextOfLatestToast() != toast) {
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			if (isMessageDialog(ShadowDialog.getLatestDialog(), dialog)) {
				System.out.println("  dialog: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
			}
			// 扫描成功后的暂停
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
	}

	static boolean isMessageDialog(Dialog latest, Dialog before) {
		// True only for a dialog other than before that is an AlertDialog but not a
		// ProgressDialog.
		return latest != before && latest instanceof AlertDialog && !(latest instanceof ProgressDialog);
	}

	static String text(CaptureActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Starts the activity and creates its preview surface, as the system does. */
	static ActivityController<CaptureActivity> start(Intent intent) {
		// setup runs create, start and resume, so the camera is open before the surface callbacks
		// below.
		ActivityController<CaptureActivity> controller =
				Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		ShadowSurfaceView.FakeSurfaceHolder holder =
				shadowOf((SurfaceView) controller.get().findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Calling surfaceCreated here makes startPreview arm the first one-shot callback.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return controller;
	}

	/**
	 * Hands the armed one-shot preview callback a frame showing the code as a Code 128 barcode
	 * (nothing when code is null), and disarms it as a camera does. Returns false when no callback
	 * was armed.
	 */
	static boolean scan(CaptureActivity activity, String code) throws Exception {
		Camera camera = activity.camera;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width*height luminance bytes plus half as many interleaved chroma bytes; a
		// 640×480 preview would need 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// White luminance background, with chroma set to the neutral 128.
		Arrays.fill(nv21, 0, size.width * size.height, (byte) 255);
		Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
		if (code != null) {
			// Width minus 40 leaves about 20 pixels of margin on each side; the bars are half the
			// frame height.
			BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, size.width - 40, size.height / 2);
			// Centres the barcode in the frame.
			int left = (size.width - matrix.getWidth()) / 2;
			int top = (size.height - matrix.getHeight()) / 2;
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					if (matrix.get(x, y)) {
						// Bars are drawn only into the luminance plane, which is all the decoder
						// reads.
						nv21[(top + y) * size.width + left + x] = 0;
					}
				}
			}
		}
		// Reads the shadow's private field to find the armed callback, then clears it as a
		// one-shot delivery does, so a re-arm made inside onPreviewFrame stays in place.
		Camera.PreviewCallback armed = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
		camera.setOneShotPreviewCallback(null);
		if (armed != null) {
			armed.onPreviewFrame(nv21, camera);
		}
		return armed != null;
	}

	/** Runs the main looper until done holds, for 15 s at the most. */
	static void settle(BooleanSupplier done) throws InterruptedException {
		// 750 rounds of 20 ms is 15 s; it returns quietly on timeout, so callers assert
		// afterwards.
		for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
			// The sleep lets the network thread progress, and idle runs what it has posted.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
