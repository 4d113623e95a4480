package com.calravio.pickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** H1: the launcher opens the home screen, starts both services and unpacks the asset zips. */
	@Test
	public void startShowsHomeStartsServicesAndUnpacksAssets() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LandingActivity home = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		TextView status = home.findViewById(com.calravio.instant.R.id.connectionMessage);
		assertEquals(home.getString(com.calravio.instant.R.string.looking_for_printer), status.getText().toString());
		assertTrue(home.findViewById(com.calravio.instant.R.id.cameraButton).isShown());
		assertTrue(home.findViewById(com.calravio.instant.R.id.galleryButton).isShown());

		assertEquals(P2PService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(PrintService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		String[] unpacked = {"birthday/birthday.json", "bizCards/biz_cards.json", "borders/borders.json",
				"filteroverlayimages/filterOverlayImages.json", "collage/collage_id_photo/idphoto.json", "events/events.json"};
		for (String path : unpacked) {
			File f = new File(app.getCacheDir(), path);
			for (int i = 0; i < 100 && !f.exists(); i++) {
				Thread.sleep(50);
			}
			assertTrue(path, f.exists());
		}
	}
}
