package com.prilatia.client.android;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	@Test
	public void launcherStartShowsTheCaptureScreen() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class, launch).setup().get();

		assertEquals(activity.getString(R.string.msg_default_status),
				((TextView) activity.findViewById(R.id.status_view)).getText().toString());
		assertEquals(activity.getString(R.string.status_server),
				((TextView) activity.findViewById(R.id.status_server)).getText().toString());
		assertEquals("扫描宝", activity.getString(R.string.app_name));
	}
}
