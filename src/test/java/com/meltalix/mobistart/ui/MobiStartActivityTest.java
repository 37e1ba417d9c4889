package com.meltalix.mobistart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.meltalix.mobistart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MobiStartActivityTest {

	@Test
	public void launchShowsNoticeAndAsksForPermissions() {
		MobiStartActivity activity = Robolectric.buildActivity(MobiStartActivity.class).setup().get();

		TextView notice = activity.findViewById(R.id.noti_admin);
		assertTrue(notice.getText().toString().contains("device administrator"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.approval_permission),
				((org.robolectric.shadows.ShadowDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getTitle());
	}
}
