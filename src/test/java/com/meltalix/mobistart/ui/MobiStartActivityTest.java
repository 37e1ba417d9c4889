/*
 * Robolectric tests that drive MobiStartActivity through its lifecycle and check the most recently
 * shown alert dialog. A bare launch must show the device administrator notice and a permission
 * request. Once phone number permission, mounted external storage and an active admin are all in
 * place, the activity must refuse the client as unsupported.
 */
package com.meltalix.mobistart.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;
import android.widget.TextView;

import com.meltalix.mobistart.R;
import com.meltalix.mobistart.receivers.MobiAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The starter at the default SDK (35). */
@RunWith(RobolectricTestRunner.class)
public class MobiStartActivityTest {

	@Test
	public void launchShowsNoticeAndAsksForPermissions() {
		MobiStartActivity activity = Robolectric.buildActivity(MobiStartActivity.class).setup().get();

		TextView notice = activity.findViewById(R.id.noti_admin);
		assertTrue(notice.getText().toString().contains("device administrator"));
		// The latest dialog is the one shown last during setup, so any later dialog would replace
		// it here.
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.approval_permission), dialog.getTitle());
		assertEquals(activity.getString(R.string.e_permission), dialog.getMessage());
	}

	@Test
	public void android10AndLaterIsRefused() {
		// These three preconditions are set before create so the activity sees them from its first
		// lifecycle step.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The storage directory reports 1000000 blocks, with 100000 free and 100000 available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 100000, 100000);
		ActivityController<MobiStartActivity> controller = Robolectric.buildActivity(MobiStartActivity.class).create();
		DevicePolicyManager dpm = (DevicePolicyManager) controller.get().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The admin is registered between create and start, once the activity exists to name the
		// receiver's component.
		shadowOf(dpm).setActiveAdmin(new ComponentName(controller.get(), MobiAdminReceiver.class));
		controller.start().postCreate(null).resume().visible();

		assertEquals(controller.get().getString(R.string.e_unspported_client),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
