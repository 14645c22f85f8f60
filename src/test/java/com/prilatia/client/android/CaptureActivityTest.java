/*
 * Robolectric tests that drive CaptureActivity through ScanRun helpers. start fakes surface
 * creation, scan hands synthetic frames to the armed callback, and settle pumps the main looper
 * while SocketThread works on a real socket. Each test opens a loopback ServerSocket on a free
 * port that plays the PC side: connect() reads the device model and answers with the connected
 * text, after which isContentServer must be true. The tests cover the launcher screen, sending
 * scans, server messages, disconnecting on destroy, addresses that fail, and the ACTION_SCAN
 * result path.
 */
package com.prilatia.client.android;

import static com.prilatia.client.android.ScanRun.scan;
import static com.prilatia.client.android.ScanRun.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/**
	 * Matches a launcher start, so the activity's source is NONE and scans go to the server.
	 */
	private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	private ServerSocket server;
	private ActivityController<CaptureActivity> controller;
	private CaptureActivity activity;

	@Before
	public void openServer() throws Exception {
		// Port 0 picks a free port, with a backlog of 1, bound to loopback only.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// accept fails after 10 s rather than hanging the test.
		server.setSoTimeout(10000);
	}

	@After
	public void closeServer() throws Exception {
		server.close();
	}

	private String serverLine() {
		return ScanRun.text(activity, R.id.status_server);
	}

	/** Scans the server's address and answers as the PC program does; returns the phone's socket. */
	private Socket connect() throws Exception {
		controller = ScanRun.start(LAUNCH);
		activity = controller.get();
		// Returns true because start armed the first callback.
		assertTrue(scan(activity, "127.0.0.1:" + server.getLocalPort()));
		Socket phone = server.accept();
		phone.setSoTimeout(10000);
		// The first thing the phone writes after connecting is its model name.
		assertEquals(Build.MODEL, read(phone));
		phone.getOutputStream().write("已连接服务器".getBytes(StandardCharsets.UTF_8));
		// The reply is read on SocketThread and reaches the activity through the main looper,
		// which settle pumps.
		settle(() -> activity.isContentServer);
		assertTrue(activity.isContentServer);
		return phone;
	}

	private static String read(Socket phone) throws Exception {
		byte[] buffer = new byte[1024];
		// A single read of at most 1024 bytes; this assumes each short test message arrives in one
		// piece.
		int len = phone.getInputStream().read(buffer);
		return new String(buffer, 0, len, StandardCharsets.UTF_8);
	}

	private static String latestMessageDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog extends AlertDialog, so it is excluded to get a message dialog.
		assertTrue(dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog));
		assertTrue(dialog.isShowing());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	@Test
	public void launcherStartShowsTheCaptureScreen() {
		activity = Robolectric.buildActivity(CaptureActivity.class, LAUNCH).setup().get();

		assertEquals(activity.getString(R.string.msg_default_status), ScanRun.text(activity, R.id.status_view));
		assertEquals(activity.getString(R.string.status_server), serverLine());
		assertEquals("扫描宝", activity.getString(R.string.app_name));
	}

	@Test
	public void scannedAddressConnectsThenScansReachTheServer() throws Exception {
		Socket phone = connect();
		assertEquals("已连接服务器", ShadowToast.getTextOfLatestToast());
		assertEquals("已连接服务器", serverLine());

		// 扫描成功后暂停，同一个条码不会马上再读
		assertFalse(scan(activity, "127.0.0.1:" + server.getLocalPort()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// 没有条码的一帧不发送，下一帧照常读取
		assertTrue(scan(activity, null));
		assertTrue(scan(activity, "6901234567892"));
		// The phone writes the bare text, with no separator.
		assertEquals("6901234567892", read(phone));
		assertEquals("6901234567892", ScanRun.text(activity, R.id.status_view));
	}

	@Test
	public void serverTextShowsInDialogAndClearsConnected() throws Exception {
		Socket phone = connect();
		// Any other text from the server clears the connected flag and is shown in a dialog and on
		// the server line.
		phone.getOutputStream().write("服务器已关闭".getBytes(StandardCharsets.UTF_8));
		settle(() -> !activity.isContentServer);

		assertFalse(activity.isContentServer);
		assertEquals("服务器已关闭", latestMessageDialog());
		assertEquals("服务器已关闭", serverLine());
	}

	@Test
	public void leavingTheScreenDisconnects() throws Exception {
		Socket phone = connect();
		Dialog before = ShadowDialog.getLatestDialog();
		// destroy is the step that calls DisConnect.
		controller.pause().stop().destroy();

		// -1 is end of stream: the phone closed its side.
		assertEquals(-1, phone.getInputStream().read());
		// 自己断开时不弹出提示
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ScanRun.isMessageDialog(ShadowDialog.getLatestDialog(), before));
	}

	@Test
	public void addressesThatCannotConnectEndInErrorDialog() throws Exception {
		int closedPort = server.getLocalPort();
		// With the server closed its port refuses connections; 70000 is not taken as a port, so
		// the whole text becomes the host with the default port.
		server.close();
		activity = ScanRun.start(LAUNCH).get();
		for (String address : new String[] { "127.0.0.1:" + closedPort, "127.0.0.1:70000" }) {
			Dialog before = ShadowDialog.getLatestDialog();
			assertTrue(scan(activity, address));
			settle(() -> ScanRun.isMessageDialog(ShadowDialog.getLatestDialog(), before));

			// The error text appears both in the dialog and on the server line.
			assertEquals(latestMessageDialog(), serverLine());
			assertFalse(activity.isContentServer);
			// No progress dialog may be left showing after the failure.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
			}
			// Waits out the restart delay so the next scan finds an armed callback.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
	}

	@Test
	public void scanForAnotherAppReturnsTheTextAndConnectsNowhere() throws Exception {
		activity = ScanRun.start(new Intent(CaptureActivity.ACTION_SCAN)).get();
		// Checks that the manifest routes ACTION_SCAN to this activity.
		assertEquals(CaptureActivity.class.getName(), activity.getPackageManager()
				.resolveActivity(new Intent(CaptureActivity.ACTION_SCAN), 0).activityInfo.name);
		String address = "127.0.0.1:" + server.getLocalPort();
		assertTrue(scan(activity, address));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(address, shadowOf(activity).getResultIntent().getStringExtra(CaptureActivity.SCAN_RESULT));
		assertTrue(activity.isFinishing());
		// No connection is attempted, so accept times out after 1 s.
		server.setSoTimeout(1000);
		assertThrows(SocketTimeoutException.class, server::accept);
	}
}
