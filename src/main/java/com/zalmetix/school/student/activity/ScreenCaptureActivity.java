package com.zalmetix.school.student.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.school.student.util.SignedAppUtils;

/**
 * Asks the student for screen-capture consent and hands the granted capture, together with the
 * extras this screen was started with, to the screen-sharing add-on. It ends either way.
 */
public class ScreenCaptureActivity extends Activity {

	private static final int SCREEN_CAPTURE_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Asked once; a recreated screen is still waiting for the same answer.
		if (savedInstanceState == null) {
			MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == SCREEN_CAPTURE_REQUEST_CODE) {
			if (resultCode == RESULT_OK && data != null) {
				ComponentName component = SignedAppUtils.getScreenshareComponent(this);
				if (component != null) {
					// The consent extras and the original extras travel in one intent, so the add-on
					// can pass it on as the consent data.
					Intent screenshareIntent = new Intent();
					screenshareIntent.setComponent(component);
					screenshareIntent.putExtras(getIntent());
					screenshareIntent.putExtras(data);
					try {
						startService(screenshareIntent);
					} catch (SecurityException e) {
						Log.e(e);
					}
				} else {
					Log.e("ScreenCaptureActivity", "No screen-sharing add-on installed");
				}
			}
			finish();
		}
	}
}
