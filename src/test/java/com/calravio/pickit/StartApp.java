package com.calravio.pickit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calravio.standin.printer.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as a launcher would, under Robolectric: the activity that the manifest's launch intent names, with
 * the stand-in printer (stubs/printer) paired beforehand and the services the app starts running, so the home status
 * line shows the printer. Prints its view tree and draws it into target/screenshot.png. Not a test (its name matches
 * no Surefire pattern): run it with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInPrinter printer = StandInPrinter.pair();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, launch).setup().visible().get();
		startServices(app);
		// the app finds the printer within a few seconds
		TextView line = activity.findViewById(com.calravio.instant.R.id.connectionMessage);
		// Polls up to 300 times, 50 ms apart (about 15 s), and stops early once the status line
		// reads the printer's name; if it never does, it carries on and captures whatever is
		// shown.
		for (int i = 0; i < 300 && (line == null || !printer.name.contentEquals(line.getText())); i++) {
			// Runs queued main-thread work so replies from background threads reach the views.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One more pass runs main-thread tasks posted during the last sleep.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + cls.getName());
		print(root, "");
		// createBitmap rejects a zero width or height, so an unmeasured root still gives a 1x1
		// image.
		Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png (" + shot.getWidth() + "x" + shot.getHeight() + ")");
	}

	/** Runs the services the app started, as the system does: each created once, then told of each start. */
	private static void startServices(Application app) throws Exception {
		Map<String, ServiceController<?>> running = new HashMap<>();
		Intent i;
		// Draining the queue also picks up services started by another service's onStartCommand.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			// Keyed by class name, so a repeated start reuses the created service instead of
			// creating it again.
			ServiceController<?> s = running.get(i.getComponent().getClassName());
			if (s == null) {
				Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
				s = Robolectric.buildService(c, i).create();
				running.put(i.getComponent().getClassName(), s);
			}
			s.withIntent(i).startCommand(0, running.size());
		}
	}

	private static void print(View v, String indent) {
		// Gone views and their children are left out; invisible ones are printed and marked.
		if (v.getVisibility() == View.GONE) {
			return;
		}
		String id = "";
		if (v.getId() != View.NO_ID) {
			try {
				id = " #" + v.getResources().getResourceEntryName(v.getId());
			} catch (Resources.NotFoundException e) {
				id = " #" + v.getId();
			}
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + id + text + " " + v.getWidth() + "x" + v.getHeight()
				+ (v.getVisibility() == View.INVISIBLE ? " (invisible)" : ""));
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
