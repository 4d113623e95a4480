/*
 * Robolectric tests that drive the app's screens through its print flows against a StandInPrinter
 * the test pairs, attaches over USB or serves over TCP. They check what the app sends and what the
 * screens show. Screens are built with ActivityController and kept in a list. Started services are
 * run by hand, each service class created once. Because the app works on background threads, the
 * helpers poll a condition while idling the main looper rather than expecting results at once.
 * tearDown unwinds the screens and services, resets the app's static flags, closes the printer and
 * waits for the app's printing and discovery threads to end.
 */
package com.calravio.pickit.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.calravio.pickit.ActionCapture.ActionCapture;
import com.calravio.pickit.FileSystem.FileSystemGallery;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.common.Constants;

import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintJob;
import com.calravio.pickit.print.ppvp.PrinterStats;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.LandingActivity;
import com.calravio.pickit.R;
import com.calravio.pickit.print.ppvp.DeviceButtonListener;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.standin.printer.StandInPrinter;
import com.calravio.standin.printer.StandInUsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The Config registers StandInUsbManager as a Robolectric shadow for every test in the class, so
 * the USB test runs on the same setup as the Bluetooth and Wi-Fi ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsbManager.class)
public class PrintTest {

	/**
	 * The application of the current test, set in setUp before any helper uses it.
	 */
	private Application app;
	/**
	 * Stays null in tests that fail before pairing; tearDown closes it only when set.
	 */
	private StandInPrinter printer;
	/**
	 * Every screen controller a helper opened, in opening order, so tearDown can unwind them
	 * newest first and a test can reach a given screen by its index.
	 */
	private final List<ActivityController<?>> activities = new ArrayList<>();
	/**
	 * Keyed by service class, so startServices creates each service once and later starts only
	 * deliver another command to the same instance.
	 */
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Granted on the shadow application before any screen is built, so the app's permission
		// checks already pass when LandingActivity is created.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() throws Exception {
		// Walks backwards so the most recently opened screen goes first, the way a back stack
		// closes.
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<?> c = activities.get(i);
			// Each step is tried on its own and both Exception and Error are caught, so a screen a
			// test already paused or destroyed cannot stop the later steps or the other screens.
			for (Runnable step : new Runnable[] {c::pause, c::stop, c::destroy}) {
				try {
					step.run();
				} catch (Exception | Error e) {
					// not in that state
				}
			}
		}
		// Static printer-link and update state carries over between tests in the same process, so
		// it is put back here before the next test starts.
		DeviceButtonListener.forceStop();
		DeviceButtonListener.resumeListening();
		PickitApplication.showUpgradeSuccess = false;    // app state that outlives a test
		PickitApplication.showUpgradeFail = false;
		PrintService.updateFinished();
		// Services are destroyed after all screens, so no screen is left bound to a destroyed
		// service.
		for (ServiceController<?> s : services.values()) {
			s.destroy();
		}
		if (printer != null) {
			printer.close();
		}
		// the app's print controllers and service threads end (they keep static state of the app)
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && appThreadsRunning()) {
			Thread.sleep(50);
		}
	}

	/**
	 * Scans every live thread in the process by its class, so it catches app threads started by
	 * any screen or service, not only those the test holds.
	 */
	private static boolean appThreadsRunning() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof PrintController || t instanceof P2PService.DeviceDiscoveryThread
					|| t instanceof PrintService.PrintThread) {
				return true;
			}
		}
		return false;
	}

	/** P1: the paired printer shows on the home status line with its name and battery icon. */
	@Test
	public void homeShowsPairedPrinterWithBattery() throws Exception {
		// bonded before it: a device whose name is not known yet
		BluetoothDevice nameless = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		// The adapter's bonded set is replaced with only this device, so the app sees a bonded
		// device with no name at the moment the printer is paired.
		shadowOf(nameless).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(nameless)));
		printer = StandInPrinter.pair();
		LandingActivity home = startHome();

		// Read right after startHome, which has already waited for the printer's name on the
		// connection message.
		TextView status = home.findViewById(com.calravio.instant.R.id.textview_connection);
		assertEquals(home.getString(com.calravio.instant.R.string.printer_found), status.getText().toString());
		View battery = home.findViewById(com.calravio.instant.R.id.connectionStatusButton);
		// The battery icon is polled because it may appear after the status line. It is matched by
		// the resource id its background was created from.
		waitFor("battery icon at 80%", () -> battery.isShown()
				&& shadowOf(battery.getBackground()).getCreatedFromResId() == com.calravio.instant.R.drawable.battery_80);
	}

	/** P2 from PreviewActivity: copies wrap at MAX_COPIES; the job is sent; PrintStatus follows it to the end. */
	@Test
	public void previewPrintsCopiesAndStatusFollowsTheJob() throws Exception {
		printer = StandInPrinter.pair();
		// Stepping is set so the status screen can be checked between the printer.step calls
		// below.
		printer.setStepping(true);
		LandingActivity home = startHome();
		Activity camera = takePhoto(home, photo(1200, 800));
		// The edit button on the camera screen starts PreviewActivity; next returns its intent and
		// open builds it.
		Activity preview = open(camera, next(camera, () -> camera.findViewById(R.id.btn_titlebar_edit).performClick()));
		waitFor("print button enabled", () -> preview.findViewById(R.id.btn_preview_print).isEnabled());

		TextView copies = preview.findViewById(R.id.btn_titlebar_copies);
		assertTrue("copies shown", copies.isShown());
		// Each action button must have width and lie fully inside the window horizontally. For
		// example, with a 480 px window, a 120 px button at x 400 fails because 400 + 120 > 480.
		int windowWidth = preview.getWindow().getDecorView().getWidth();
		for (int id : new int[] {R.id.btn_preview_print, R.id.btn_preview_gallery, R.id.btn_preview_download, R.id.btn_preview_share}) {
			View button = preview.findViewById(id);
			int[] at = new int[2];
			button.getLocationInWindow(at);
			assertTrue(button.getResources().getResourceEntryName(id) + " in the window",
					button.getWidth() > 0 && at[0] >= 0 && at[0] + button.getWidth() <= windowWidth);
		}
		ViewGroup printButton = preview.findViewById(R.id.btn_preview_print);
		// Child 1 of the print button group is the label under the image; a changed layout order
		// breaks this cast.
		TextView printLabel = (TextView) printButton.getChildAt(1); // the printer's name under the button's image
		assertEquals(printer.name, printLabel.getText().toString());
		assertTrue("print label shown", printLabel.getHeight() > 0 && printLabel.getBottom() <= printButton.getHeight());
		// One minus click shows 5, and two plus clicks then show 2, that is 5 → 1 → 2, so the
		// count wraps both ways.
		preview.findViewById(R.id.btn_titlebar_minus).performClick();
		assertEquals("5", copies.getText().toString());
		preview.findViewById(R.id.btn_titlebar_plus).performClick();
		preview.findViewById(R.id.btn_titlebar_plus).performClick();
		assertEquals("2", copies.getText().toString());

		Activity status = open(preview, next(preview, () -> preview.findViewById(R.id.btn_preview_print).performClick()));
		TextView statusText = status.findViewById(R.id.textview_print_status);
		// The print is taken from the printer only once the status text reports 100%, so prints()
		// already holds it.
		waitFor("transfer done", () -> statusText.getText().toString().contains("100%"));
		StandInPrinter.Print print = printer.prints().get(0);
		assertEquals(2, print.copies);
		assertEquals(0, print.specialMode);
		// The 1200x800 photo arrives at the printer as an 896x896 JPEG.
		Bitmap received = BitmapFactory.decodeByteArray(print.data, 0, print.data.length);
		assertEquals(896, received.getWidth());
		assertEquals(896, received.getHeight());

		// Four steps bring the job to the first of its two overcoat passes, shown as "1/2"; five
		// more steps finish both copies.
		printer.step(4);
		waitFor("printing", () -> statusText.getText().toString().startsWith(status.getString(R.string.printing_overcoat) + " 1/2"));
		printer.step(5);
		waitFor("all prints done", () -> allPrintsDone(status));
		assertEquals(2, printer.pagesPrinted());
	}

	/** P2 from CameraPreviewActivity: the border toggle (on for a square printer) decides the border and mode. */
	@Test
	public void cameraPreviewBorderToggle() throws Exception {
		printer = StandInPrinter.pair();
		LandingActivity home = startHome();
		Activity camera = takePhoto(home, photo(1200, 800));
		waitFor("print button enabled", () -> camera.findViewById(R.id.btn_titlebar_print).isEnabled());

		// The first print uses the toggle as the screen shows it at first. Since prints().get(0)
		// is asserted bordered below, that state is on.
		camera.findViewById(R.id.btn_titlebar_print).performClick();
		waitFor("first print", () -> printer.prints().size() == 1);
		assertTrue("border toggle shown", camera.findViewById(R.id.btn_titlebar_polaroid).isShown());
		// Switching the toggle off makes the second print full-bleed with specialMode 0.
		camera.findViewById(R.id.btn_titlebar_polaroid).performClick();
		Activity status = open(camera, next(camera, () -> camera.findViewById(R.id.btn_titlebar_print).performClick()));
		waitFor("all prints done", () -> allPrintsDone(status));

		Bitmap bordered = jpeg(printer.prints().get(0));
		assertEquals(10, printer.prints().get(0).specialMode);
		assertEquals(896, bordered.getWidth());
		assertEquals(896, bordered.getHeight());
		// In photo() the left half is blue and the right half red. The bordered print has white at
		// both corners (30,30) and (866,866), and red at (700,448) inside the picture's right
		// half. The full print instead has red at (866,866).
		assertWhite(bordered.getPixel(30, 30));
		assertWhite(bordered.getPixel(866, 866));
		assertRed(bordered.getPixel(700, 448));
		Bitmap full = jpeg(printer.prints().get(1));
		assertEquals(0, printer.prints().get(1).specialMode);
		assertEquals(896, full.getWidth());
		assertRed(full.getPixel(866, 866));
	}

	/** P2: a printer reporting a low battery; Cancel on PrintStatus removes the job and nothing is printed. */
	@Test
	public void cancelRemovesJob() throws Exception {
		printer = StandInPrinter.pair();
		// The error is set before the app connects, so the first status the job gets is the low
		// battery.
		printer.reportError(StandInPrinter.BATTERY_LOW, 0);
		LandingActivity home = startHome();
		Activity camera = takePhoto(home, photo(800, 1200));
		waitFor("print button enabled", () -> camera.findViewById(R.id.btn_titlebar_print).isEnabled());
		Activity status = open(camera, next(camera, () -> camera.findViewById(R.id.btn_titlebar_print).performClick()));
		TextView statusText = status.findViewById(R.id.textview_print_status);
		waitFor("battery low", () -> statusText.getText().toString().equals(status.getString(R.string.battery_low)));

		Button cancel = status.findViewById(R.id.button_print_status_cancel);
		// While the job is open the cancel button reads Cancel. After the click it reads
		// all_prints_done, which allPrintsDone polls for.
		assertEquals(status.getString(R.string.cancel), cancel.getText().toString());
		cancel.performClick();
		waitFor("all prints done", () -> allPrintsDone(status));
		// The job was removed rather than left queued, and no page reached the printer.
		assertTrue(PrintService.getPrintQueue().isEmpty());
		assertEquals(0, printer.pagesPrinted());
	}

	/** P2: an error status shows PickitApplication's dialog; its OK resumes the printer and the job finishes. */
	@Test
	public void errorDialogResumesPrint() throws Exception {
		printer = StandInPrinter.pair();
		printer.reportError(StandInPrinter.PAPER_JAM, 0);
		LandingActivity home = startHome();
		Activity camera = takePhoto(home, photo(1200, 800));
		waitFor("print button enabled", () -> camera.findViewById(R.id.btn_titlebar_print).isEnabled());
		Activity status = open(camera, next(camera, () -> camera.findViewById(R.id.btn_titlebar_print).performClick()));
		TextView statusText = status.findViewById(R.id.textview_print_status);
		waitFor("paper jam", () -> statusText.getText().toString().contains(status.getString(R.string.paper_jammed)));

		// Moves the main looper's clock 5 s so the app's delayed dialog for the jam is posted and
		// shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Dialog left = ShadowDialog.getLatestDialog();
		assertNotNull(left);
		// The status screen's controller is the last one in the list and the camera screen's the
		// one before it, since home, camera and status were opened in that order.
		status.finish();    // closed with the dialog up: the dialog goes with it, the camera screen shows it again
		activities.get(activities.size() - 1).pause();
		assertFalse("the dialog stays on the closed screen", left.isShowing());
		activities.get(activities.size() - 2).resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The resumed camera screen shows a new dialog for the same jam, not the one left on the
		// closed screen.
		assertTrue(dialog != left && dialog.isShowing());
		TextView message = dialog.findViewById(R.id.textview_dialog_connect);
		assertTrue(message.getText().toString().contains(status.getString(R.string.paper_jammed)));
		dialog.findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		// PrintStatus is opened again by a plain intent to watch the job finish after the dialog's
		// OK.
		PrintStatus again = (PrintStatus) open(camera, new Intent(camera, PrintStatus.class));
		waitFor("all prints done", () -> allPrintsDone(again));
		// The OK sent RESUME_PRINT, and the jammed job then printed its one page.
		assertTrue(printer.received().contains(StandInPrinter.RESUME_PRINT));
		assertEquals(1, printer.pagesPrinted());
	}

	/** P3: the printer's own print button prints what PreviewActivity shows. */
	@Test
	public void printerButtonPrintsFromPreview() throws Exception {
		printer = StandInPrinter.pair();
		LandingActivity home = startHome();
		Activity camera = takePhoto(home, photo(1200, 800));
		Activity preview = open(camera, next(camera, () -> camera.findViewById(R.id.btn_titlebar_edit).performClick()));
		waitFor("print button enabled", () -> preview.findViewById(R.id.btn_preview_print).isEnabled());
		// The printer's button is only pressed once DeviceButtonListener reports its link active.
		waitFor("printer link ready", () -> DeviceButtonListener.isActive());

		// The button press on the printer, not a click in the app, starts PrintStatus.
		Intent started = next(preview, printer::pressPrintButton);
		assertEquals(PrintStatus.class.getName(), started.getComponent().getClassName());
		waitFor("print received", () -> printer.pagesPrinted() == 1);
	}

	/** P4: an old firmware makes PrintStatus ask; confirming sends the firmware in chunks and shows the update done. */
	@Test
	public void oldFirmwareIsUpdated() throws Exception {
		printer = StandInPrinter.pair();
		Activity status = startUpdate();
		waitFor("update done", () -> dialogText().contains(status.getString(R.string.update_successful)));
		// The firmware the printer received must equal the asset byte for byte, sent as two chunks
		// with the given checksum.
		assertArrayEquals(asset("firmware_mrvl_3.png"), printer.firmware());
		assertEquals(2, printer.firmwareChunks());
		assertEquals(54570, printer.firmwareChecksum());
		// This is a real sleep, not a looper idle. The refresh it waits for is timed on the wall
		// clock.
		Thread.sleep(21000);    // the screen refreshes the job 20 s after the update's status message
		idle();
		// Exactly one shown dialog starts with the success text, so the refresh after the update
		// did not show it a second time.
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(d -> dialogText(d).startsWith(status.getString(R.string.update_successful))).count());

		ShadowDialog.getLatestDialog().findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		assertTrue(status.isFinishing());
		waitFor("queue empty", () -> PrintService.getPrintQueue().isEmpty());
		// Idling 8 s of looper time must take under 1.5 s of wall time, so nothing run on the main
		// thread blocks while it waits for the restart.
		long start = System.currentTimeMillis();    // the app's own "done" dialog waits for the printer's restart
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertTrue("the UI thread slept", System.currentTimeMillis() - start < 1500);
		assertFalse(PickitApplication.showUpgradeSuccess);
	}

	/** P4: an update that the printer reports done within 5 s of its start has failed, and the app says so. */
	@Test
	public void updateDoneTooSoonFails() throws Exception {
		printer = StandInPrinter.pair();
		// A short flash time makes the printer report done within the 5 s the app treats as too
		// soon.
		printer.flashMillis = 100;
		startUpdate();
		// The clock has to move for the failure dialog's delayed message to run, hence
		// waitWhileTicking.
		waitWhileTicking("update failed", () -> dialogText().startsWith("Update failed"));
		assertFalse(PickitApplication.showUpgradeSuccess);
	}

	/** P4: PrintStatus closed as the update ends shows no dialog on the closed screen. */
	@Test
	public void statusClosedAsUpdateEndsShowsNothing() throws Exception {
		printer = StandInPrinter.pair();
		Activity status = startUpdate();
		// The job is held so its status fields can be read while the update runs.
		PrintJob job = PrintService.getCurrentJob();
		long end = System.currentTimeMillis() + 30000;
		// Polls every 5 ms until the job reports status 19 with parameter 1, or 30 s pass, then
		// closes the screen at that moment.
		while (!(job.currentStatus == 19 && job.statusParam1 == 1) && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		status.findViewById(R.id.btn_titlebar_close).performClick();
		// The close button's confirmation is the newest dialog. After the link ends, the newest
		// dialog must still be this one, so the closed screen showed nothing new.
		Dialog confirm = ShadowDialog.getLatestDialog();
		Thread.sleep(2000);     // the link ends and tells the screen
		idle();
		assertTrue(ShadowDialog.getLatestDialog() == confirm);
	}

	/** P4: stats are read from the printer; InfoActivity's repair sends the Rockchip firmware to a type >50 printer. */
	@Test
	public void statsAndRepairFirmware() throws Exception {
		printer = StandInPrinter.pair();
		printer.type = 53;
		LandingActivity home = startHome();
		waitFor("printer link ready", () -> DeviceButtonListener.isActive());
		// Stats are read from P2PService once the link is active; serial number and pages
		// remaining come from the printer.
		PrinterStats stats = P2PService.getStats();
		assertNotNull(stats);
		assertEquals(1234, stats.serialNumber);
		assertEquals(20, stats.pagesRemaining);
		// Counts the HELLO commands the printer has received so far, as a baseline for the burst
		// below.
		long hellos = printer.received().stream().filter(c -> c == StandInPrinter.HELLO).count();
		printer.sayHello(120);    // asked for while the link's answers to these are still queued
		// Waiting for more than 60 of the 120 new answers keeps the link busy with queued replies
		// while getStats is read again.
		waitFor("half answered", () -> printer.received().stream().filter(c -> c == StandInPrinter.HELLO).count() > hellos + 60);
		assertNotNull(P2PService.getStats());

		Activity info = open(home, next(home, () -> home.findViewById(com.calravio.instant.R.id.infoButton).performClick()));
		// The info screen's buttons sit in the first child of the content view; the third of them
		// must read Repair firmware.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		Button repair = (Button) buttons.getChildAt(2);
		// The repair button's text is checked only after the resumed screen has the printer listed
		// again.
		waitForPrinterListed();
		assertEquals("Repair firmware", repair.getText().toString());
		repair.performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(info.getString(com.calravio.instant.R.string.repair_firmware_confirm), shadowOf(confirm).getMessage().toString());
		// Confirming the repair dialog starts PrintStatus, which then offers the update like an
		// old-firmware print does.
		Activity status = open(info, next(info, () -> confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
		waitFor("update offered", () -> dialogText().contains(status.getString(R.string.new_firmware_availabe)));
		ShadowDialog.getLatestDialog().findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		waitFor("update done", () -> dialogText().contains(status.getString(R.string.update_successful)));
		// A printer of type 53 receives rockchip.bin, not the firmware_mrvl_3.png asset of the
		// other update test.
		assertArrayEquals(asset("rockchip.bin"), printer.firmware());
		assertEquals(31274, printer.firmwareChecksum());
		ShadowDialog.getLatestDialog().findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		waitFor("queue empty", () -> PrintService.getPrintQueue().isEmpty());
	}

	/** P5: a USB accessory of the brand is opened and a job is printed over it through the app's local server. */
	@Test
	public void printsOverUsbAccessory() throws Exception {
		printer = new StandInPrinter("Instant-USB").attachUsb();
		// The sizes below follow from this type. The print is checked by short and long side, so
		// it passes in either orientation.
		printer.type = 40;    // the app takes a USB printer for a dock printer (4x6 inch, 1240x1864)
		// The home status line shows the connected text for a USB printer, not the printer's name.
		LandingActivity home = startHome(app.getString(R.string.connected), null);
		Activity camera = takePhoto(home, photo(1200, 800));
		waitFor("print button enabled", () -> camera.findViewById(R.id.btn_titlebar_print).isEnabled());
		Activity status = open(camera, next(camera, () -> camera.findViewById(R.id.btn_titlebar_print).performClick()));
		waitFor("all prints done", () -> allPrintsDone(status));
		Bitmap received = jpeg(printer.prints().get(0));
		assertEquals(1240, Math.min(received.getWidth(), received.getHeight()));
		assertEquals(1864, Math.max(received.getWidth(), received.getHeight()));
		assertEquals(1, printer.pagesPrinted());
	}

	/** P6: with Wi-Fi on in P2PService's settings, WiFiHandler finds the printer on TCP 56067 and it is listed. */
	@Test
	public void wifiPrinterIsFoundAndListed() throws Exception {
		printer = new StandInPrinter("Instant-WIFI").listenTcp();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = Integer.reverseBytes(0x7f000002);    // this machine, 127.0.0.2/24: 127.0.0.1 is the printer
		dhcp.netmask = Integer.reverseBytes(0xffffff00);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// The settings runnable runs after the launcher is set up but before its services start,
		// so P2PService reads these flags when it begins.
		startHome(printer.name, () -> {
			P2PService.disableWifiWidi = false;
			P2PService.useBluetoothMode = false;
		});
		// The Wi-Fi printer must be the first listed device, with the type, battery level and
		// address it reports over TCP.
		P2PService.PrinterDevice listed = P2PService.availableDevices.get(0);
		assertEquals(P2PService.CONNECTION_TYPE_WIFI, listed.connectionType);
		assertEquals(0x20, listed.deviceType);
		assertEquals(760, listed.batteryLevel);
		assertEquals("127.0.0.1", listed.address.getHostAddress());
	}

	/** P7: PreviewPrintImageActivity shows the image and prints it with the chosen copies. */
	@Test
	public void previewPrintImagePrintsCopies() throws Exception {
		printer = StandInPrinter.pair();
		LandingActivity home = startHome();
		File image = new File(app.getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(image)) {
			photo(1000, 600).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent intent = new Intent(home, PreviewPrintImageActivity.class).putExtra("originalUri", image.getAbsolutePath());
		// A controller that is only created, not started or resumed, must have no image yet, so
		// the file is not decoded inside onCreate. It is destroyed at once and the screen opened
		// properly below.
		ActivityController<?> first = Robolectric.buildActivity(PreviewPrintImageActivity.class, intent).create();
		assertNull("opened on the UI thread", ((ImageView) first.get().findViewById(R.id.imageview_previewPrintImage)).getDrawable());
		first.destroy();
		Activity preview = open(home, intent);
		ImageView shown = preview.findViewById(R.id.imageview_previewPrintImage);
		waitFor("image shown", () -> shown.getDrawable() != null);
		Bitmap shownBitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// The shown bitmap keeps the 1000x600 photo's ratio at any size. For example, 500x300
		// gives 1000 × 300 = 600 × 500.
		assertEquals(1000 * shownBitmap.getHeight(), 600 * shownBitmap.getWidth());
		TextView selected = preview.findViewById(R.id.text_selected_printer);
		assertEquals(printer.name, selected.getText().toString());
		waitForPrinterListed();

		// Copies start at 1 here, so two clicks show 3.
		preview.findViewById(R.id.plus_copies).performClick();
		preview.findViewById(R.id.plus_copies).performClick();
		assertEquals("3", ((TextView) preview.findViewById(R.id.text_copies_num)).getText().toString());
		Intent started = next(preview, () -> preview.findViewById(R.id.button_print_preview_print).performClick());
		assertEquals(PrintStatus.class.getName(), started.getComponent().getClassName());
		// The preview screen closes itself once it starts PrintStatus.
		assertTrue(preview.isFinishing());
		waitFor("printed", () -> printer.pagesPrinted() == 3);
		// All three pages come from one print sent with copies set to 3.
		assertEquals(896, jpeg(printer.prints().get(0)).getWidth());
		assertEquals(3, printer.prints().get(0).copies);
	}

	/**
	 * A print that starts while the printer link has just been reopened (on the kept Bluetooth socket) stops that
	 * link's controller in its first second; the controller must still end instead of waiting forever to send.
	 */
	@Test
	public void linkStoppedAsItConnectsEnds() throws Exception {
		printer = StandInPrinter.pair();
		startHome();
		waitFor("printer link ready", () -> DeviceButtonListener.isActive());
		// The controller of the first link is held so the test can wait for that thread to end.
		PrintController first = DeviceButtonListener.getPrintController();
		DeviceButtonListener.pauseListening();          // what PrintService does when a job starts
		// Each controller gets up to 10 s to end after pauseListening; isAlive then tells whether
		// it did.
		first.join(10000);
		assertFalse(first.isAlive());

		DeviceButtonListener.resumeListening();         // the job is over: the link is reopened
		// A one-element array lets the waitFor lambda store the controller it finds.
		PrintController[] second = new PrintController[1];
		waitFor("link reopened", () -> (second[0] = DeviceButtonListener.getPrintController()) != null);
		DeviceButtonListener.pauseListening();          // the next job starts at once
		second[0].join(10000);
		assertFalse("the link's controller still runs", second[0].isAlive());
	}

	/**
	 * P8: without a card the printer's files cannot be read; with one, its folders and photos are listed with
	 * thumbnails, a folder opens its own listing, and a photo is downloaded whole and opened in PreviewActivity.
	 */
	@Test
	public void printerCardPhotosDownloadWhole() throws Exception {
		printer = StandInPrinter.pair();
		LandingActivity home = startHome();
		waitFor("printer link ready", () -> DeviceButtonListener.isActive());
		// The browser is opened at the card's root, "0:".
		Intent browse = new Intent(home, FileSystemGallery.class).putExtra("DIR", "0:");
		Activity noCard = open(home, browse);
		// With no card, the read fails and the dialog shows; the clock must move for it to appear.
		waitWhileTicking("no card", () -> dialogText().equals(noCard.getString(R.string.could_not_read_from_usb)));
		ShadowDialog.getLatestDialog().findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		assertTrue(noCard.isFinishing());

		// The card is put in, and the same browse intent opens a new gallery from the closed
		// screen.
		printer.card = card();
		FileSystemGallery gallery = (FileSystemGallery) open(noCard, browse);
		// Waits for all three entries and for thumbnails on both photos, decoded in the
		// background.
		waitWhileTicking("thumbnails", () -> gallery.files.size() == 3 && gallery.files.get(2).bitmap != null
				&& gallery.files.get(1).bitmap != null);
		// NOTES.TXT is on the card but not listed; only the folder and the two photos are, in this
		// order.
		assertEquals("[DCIM, IMG_0001.JPG, IMG_0002.JPG]", gallery.files.toString());
		assertEquals(100, gallery.files.get(2).bitmap.getWidth());
		ListView list = gallery.findViewById(R.id.list);
		// Clicking the folder (entry 0) starts a listing for its path, "0:/DCIM".
		Intent folder = next(gallery, () -> list.performItemClick(list.getChildAt(0), 0, 0));
		assertEquals("0:/DCIM", folder.getStringExtra("DIR"));

		// Clicking IMG_0002.JPG (entry 2) downloads it. The file named in the preview intent must
		// match the card's file byte for byte.
		Intent preview = next(gallery, () -> list.performItemClick(list.getChildAt(2), 2, 2));
		File downloaded = new File(preview.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
		assertArrayEquals(Files.readAllBytes(new File(printer.card, "IMG_0002.JPG").toPath()),
				Files.readAllBytes(downloaded.toPath()));
		open(gallery, preview);
	}

	/**
	 * P9: with a camera printer the mini-shot button opens ActionCapture, which draws the live view turned upright;
	 * capture and last photo save the printer's photo (turned, 1.5 times larger) and open it in PreviewActivity; a
	 * link lost during a capture shows "Lost connection".
	 */
	@Test
	public void miniShotCapturesIntoPreview() throws Exception {
		printer = StandInPrinter.pair();
		printer.camera = true;
		printer.card = card();
		LandingActivity home = startHome();
		waitFor("printer link ready", () -> DeviceButtonListener.isActive());
		ActionCapture capture = (ActionCapture) open(home,
				next(home, () -> home.findViewById(com.calravio.instant.R.id.miniShotButton).performClick()));
		// Live view starts after ActionCapture is open. The live view's private bmp field is read
		// by reflection to know when a frame arrived.
		printer.startLiveView();
		View live = ((ViewGroup) capture.findViewById(R.id.layout_action_capture)).getChildAt(0);
		Field frame = live.getClass().getDeclaredField("bmp");
		frame.setAccessible(true);
		waitFor("live view frame", () -> frame.get(live) != null);
		Bitmap screen = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// onDraw is called directly by reflection to draw the frame onto a 300x200 bitmap; the
		// test expects red at the left and blue at the right.
		Method onDraw = View.class.getDeclaredMethod("onDraw", Canvas.class);
		onDraw.setAccessible(true);
		onDraw.invoke(live, new Canvas(screen));
		assertRed(screen.getPixel(100, 100));
		int right = screen.getPixel(200, 100);
		assertTrue("blue: " + Integer.toHexString(right), Color.blue(right) > 150 && Color.red(right) < 100);

		// Each capture needs the printer link, so the test waits for it again after live view.
		waitFor("printer link ready", () -> DeviceButtonListener.isActive());
		// Both the capture button and the last-photo path must save a photo and open
		// PreviewActivity with the save-success flag.
		for (Runnable button : new Runnable[] {() -> capture.doCapture(null), () -> capture.getImageData(null)}) {
			Intent preview = next(capture, button);
			assertTrue(preview.getBooleanExtra(Constants.CAMERA_CAPTURE_SHOW_SAVE_SUCCESS, false));
			File saved = new File(preview.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
			assertEquals(new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name)),
					saved.getParentFile());
			Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
			// The saved photo is 1800x1200, 1.5 times a 1200x800 picture, and red at (100,600) in
			// its left part.
			assertEquals(1800, photo.getWidth());
			assertEquals(1200, photo.getHeight());
			assertRed(photo.getPixel(100, 600));
		}
		String[] onCard = printer.card.list();
		Arrays.sort(onCard);
		// After both captures, the card holds one new file, SHOT0001.JPG, beside what card()
		// wrote.
		assertEquals("[DCIM, IMG_0001.JPG, IMG_0002.JPG, NOTES.TXT, SHOT0001.JPG]", Arrays.toString(onCard));

		// From now on, opening a file on the printer makes it hang up the link, so the next
		// capture loses the connection.
		printer.on(StandInPrinter.FS_FILE_OPEN, (link, f) -> link.hangUp());
		capture.doCapture(null);
		waitFor("lost connection", () -> "Lost connection".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** P9: without a camera on the printer the mini-shot button only says that it needs one. */
	@Test
	public void miniShotNeedsCameraPrinter() throws Exception {
		printer = StandInPrinter.pair();
		LandingActivity home = startHome();
		waitFor("printer link ready", () -> DeviceButtonListener.isActive());
		// Intents started before are dropped, so the null check below only sees what the click
		// started.
		shadowOf(home).clearNextStartedActivities();
		home.findViewById(com.calravio.instant.R.id.miniShotButton).performClick();
		assertEquals(home.getString(R.string.minishot_only), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	/** K1 and P7: a photo that cannot be read is not printed: the screen says "Error" and stays. */
	@Test
	public void unreadablePhotoShowsError() throws Exception {
		printer = StandInPrinter.pair();
		LandingActivity home = startHome();
		// With a null photo, takePhoto writes an empty file where the camera app saves.
		Activity camera = takePhoto(home, null);    // the camera app saved nothing
		waitFor("print button enabled", () -> camera.findViewById(R.id.btn_titlebar_print).isEnabled());
		// Drains every intent started so far, so the null check below only sees what the print
		// click started.
		while (shadowOf(camera).getNextStartedActivity() != null) {
			// screens started before
		}
		camera.findViewById(R.id.btn_titlebar_print).performClick();
		waitFor("error", () -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(camera).getNextStartedActivity());
		// The progress view is hidden again after the error, so the screen is usable.
		assertFalse(camera.findViewById(R.id.progress_preview).isShown());

		// The toast from the first part is cleared, so the wait below needs a new one.
		ShadowToast.reset();
		File empty = new File(app.getCacheDir(), "empty.jpg");
		// An empty file in the cache, given to PreviewPrintImageActivity as its originalUri.
		assertTrue(empty.createNewFile());
		Activity preview = open(camera, new Intent(home, PreviewPrintImageActivity.class).putExtra("originalUri", empty.getPath()));
		waitForPrinterListed();
		preview.findViewById(R.id.button_print_preview_print).performClick();
		waitFor("error", () -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
		// The screen stays open, starts nothing and queues no job.
		assertFalse(preview.isFinishing());
		assertNull(shadowOf(preview).getNextStartedActivity());
		assertTrue(PrintService.getPrintQueue().isEmpty());
	}

	/**
	 * P2: a queued job whose file is gone leaves the queue (its wake lock released) and the next one prints; an open
	 * PrintStatus shows the job now queued, not the one before it.
	 */
	@Test
	public void queueMovesOnAndStatusShowsItsJobs() throws Exception {
		printer = StandInPrinter.pair();
		LandingActivity home = startHome();
		Activity camera = takePhoto(home, photo(1200, 800));
		waitFor("print button enabled", () -> camera.findViewById(R.id.btn_titlebar_print).isEnabled());
		PrintStatus status = (PrintStatus) open(camera, next(camera, () -> camera.findViewById(R.id.btn_titlebar_print).performClick()));
		waitFor("all prints done", () -> allPrintsDone(status));

		P2PService.PrinterDevice device = P2PService.availableDevices.get(0);
		// A job for a file that does not exist is queued directly on the first listed device.
		PrintService.addPrintJob(new File(app.getCacheDir(), "gone.jpg").getPath(), 1, device, 0);
		waitFor("queue empty", () -> PrintService.getPrintQueue().isEmpty());
		// The newest wake lock must be released once that job has left the queue.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		File green = new File(app.getCacheDir(), "green.jpg");
		// A solid green 896x896 JPEG, so the status page can be told apart from the earlier red
		// and blue photo.
		Bitmap b = Bitmap.createBitmap(896, 896, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(green)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		PrintService.addPrintJob(green.getPath(), 1, device, 0);
		// The count of two pages means the camera photo plus the green job; the missing file
		// printed nothing.
		waitFor("printed", () -> printer.pagesPrinted() == 2);
		// The status screen's first flipper page must show the green job, the one now queued, at
		// its centre pixel (448,448).
		ImageView page = (ImageView) ((ViewGroup) status.flipper.getChildAt(0)).getChildAt(0);
		int shown = ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(448, 448);
		assertTrue("green: " + Integer.toHexString(shown), Color.green(shown) > 200 && Color.red(shown) < 60);
	}

	// --- helpers

	/** An old firmware is offered at the next print (from the camera) and the user confirms it: PrintStatus. */
	private Activity startUpdate() throws Exception {
		// The printer reports firmware 4, 5, which the app offers to update at the next print.
		printer.setFirmware(4, 5);
		LandingActivity home = startHome();
		Activity camera = takePhoto(home, photo(1200, 800));
		waitFor("print button enabled", () -> camera.findViewById(R.id.btn_titlebar_print).isEnabled());
		Activity status = open(camera, next(camera, () -> camera.findViewById(R.id.btn_titlebar_print).performClick()));
		// PrintStatus shows the offer; its OK confirms the update, and the screen is returned with
		// the update running.
		waitFor("update offered", () -> dialogText().contains(status.getString(R.string.new_firmware_availabe)));
		ShadowDialog.getLatestDialog().findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		return status;
	}

	/** A memory card: two photos, a folder and a note. */
	private static File card() throws Exception {
		// A new temporary folder per call, so each test gets its own card.
		File card = Files.createTempDirectory("card").toFile();
		new File(card, "DCIM").mkdir();
		Files.write(new File(card, "NOTES.TXT").toPath(), "note".getBytes());
		try (FileOutputStream a = new FileOutputStream(new File(card, "IMG_0001.JPG"));
				FileOutputStream b = new FileOutputStream(new File(card, "IMG_0002.JPG"))) {
			// IMG_0001 is landscape 1200x800 and IMG_0002 portrait 800x1200.
			photo(1200, 800).compress(Bitmap.CompressFormat.JPEG, 90, a);
			photo(800, 1200).compress(Bitmap.CompressFormat.JPEG, 90, b);
		}
		return card;
	}

	private LandingActivity startHome() throws Exception {
		// Waits for the paired printer's own name on the home status line.
		return startHome(printer.name, null);
	}

	/** Starts the launcher as the system does, with the services it asks for, and waits for the printer's name. */
	private LandingActivity startHome(String shownName, Runnable settings) throws Exception {
		// The package's launch intent, so the launcher screen is built the way the system starts
		// it.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs the screen through create, start and resume before the services are run
		// below.
		ActivityController<LandingActivity> c = Robolectric.buildActivity(LandingActivity.class, launch).setup();
		activities.add(c);
		if (settings != null) {
			settings.run();
		}
		startServices();
		LandingActivity home = c.get();
		TextView message = home.findViewById(com.calravio.instant.R.id.connectionMessage);
		// Waits up to 30 s for the connection message to equal shownName.
		waitFor("printer on the home status line", () -> message.getText().toString().equals(shownName));
		return home;
	}

	/** Runs the services the app started, as the system does: created once, then told of each start. */
	private void startServices() {
		Intent i;
		// Drains every service the app asked to start so far, in order.
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			try {
				Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
				ServiceController<?> s = services.get(cls);
				if (s == null) {
					// The first start of a class creates the service; later starts reuse it
					// through the services map.
					s = Robolectric.buildService(cls, i).create();
					services.put(cls, s);
				}
				// Each start delivers the intent with flags 0; the start id is the number of
				// distinct services created so far.
				s.withIntent(i).startCommand(0, services.size());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The camera button, a photo written where the camera app writes it, back to the home screen: CameraPreviewActivity. */
	private Activity takePhoto(LandingActivity home, Bitmap photo) throws Exception {
		// FileProvider keeps path data in a static sCache across tests; clearing it makes the next
		// lookup build it again for this test's application.
		clearFileProviderCache();
		home.findViewById(com.calravio.instant.R.id.cameraButton).performClick();
		// The camera button asks for a capture intent with a result; its output Uri names the
		// file.
		Intent capture = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The Uri's path starts with "/ext/", which is dropped to find the file under external
		// storage. For example, "/ext/a.jpg" becomes a.jpg in that folder.
		File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/ext/".length()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			if (photo != null) {
				photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// Returning RESULT_OK makes the home screen start the camera preview, which is opened from
		// the intent it started.
		shadowOf(home).receiveResult(capture, Activity.RESULT_OK, null);
		Intent preview = shadowOf(home).getNextStartedActivity();
		return open(home, preview);
	}

	/** Pauses the current screen and opens the next one from the intent the app started. */
	private Activity open(Activity current, Intent intent) throws Exception {
		// Only the controller of the current screen is paused; others keep their state.
		for (ActivityController<?> c : activities) {
			if (c.get() == current) {
				c.pause();
			}
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() takes the new screen through create, start and resume, and idle then runs what
		// it posted.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		activities.add(c);
		idle();
		return c.get();
	}

	/** Does something on a screen and returns the intent it starts (waiting for the app's background work). */
	private Intent next(Activity activity, Runnable action) throws Exception {
		Intent earlier;
		// Intents already started are printed and dropped, so the wait below only returns one the
		// action started.
		while ((earlier = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("EARLIER " + earlier);
		}
		action.run();
		Intent[] started = new Intent[1];
		// Polls for up to 30 s; the array carries the found intent out of the lambda.
		waitFor("next screen", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		System.out.println("NEXT " + started[0]);
		return started[0];
	}

	/**
	 * Left half blue and right half red. For a 1200x800 photo, x below 600 is blue and x from 600
	 * is red.
	 */
	private static Bitmap photo(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.rgb(200, 30, 30));
		Paint p = new Paint();
		p.setColor(Color.rgb(30, 30, 200));
		c.drawRect(0, 0, width / 2f, height, p);
		return b;
	}

	/** Each resumed screen empties the printer list; the discovery loop lists the printer again within a second. */
	private static void waitForPrinterListed() throws Exception {
		waitFor("printer listed again after the resume", () -> !P2PService.availableDevices.isEmpty());
	}

	private static boolean allPrintsDone(Activity status) {
		TextView button = status.findViewById(R.id.button_print_status_cancel);
		// The cancel button's text turns to all_prints_done once every job is over; the tests poll
		// this.
		return button.getText().toString().equals(status.getString(R.string.all_prints_done));
	}

	private static String dialogText() {
		return dialogText(ShadowDialog.getLatestDialog());
	}

	private static String dialogText(Dialog d) {
		TextView t = d == null ? null : d.findViewById(R.id.textview_dialog_connect);
		// Empty when there is no dialog, it has no message view or it is not showing, so contains
		// and startsWith checks fail rather than throw.
		return t == null || !d.isShowing() ? "" : t.getText().toString();
	}

	private byte[] asset(String name) throws Exception {
		try (InputStream in = app.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			// Copies the asset 8 KB at a time until read returns -1.
			for (int n; (n = in.read(b)) > 0; ) {
				out.write(b, 0, n);
			}
			return out.toByteArray();
		}
	}

	/**
	 * Decodes the data of a print the printer received as a bitmap.
	 */
	private static Bitmap jpeg(StandInPrinter.Print print) {
		return BitmapFactory.decodeByteArray(print.data, 0, print.data.length);
	}

	private static void assertRed(int pixel) {
		// Passes for photo()'s red, rgb 200,30,30, even after JPEG noise.
		assertTrue("red: " + Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.blue(pixel) < 100);
	}

	private static void assertWhite(int pixel) {
		assertTrue("white: " + Integer.toHexString(pixel), Color.red(pixel) > 240 && Color.green(pixel) > 240 && Color.blue(pixel) > 240);
	}

	private static void idle() {
		// Runs the main looper's tasks that are due now, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** waitFor, with the main looper's clock moving (the screens' delayed messages and frames run). */
	private static void waitWhileTicking(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, () -> {
			// Each try moves the looper clock 20 ms before checking, so delayed messages come due
			// while the test waits.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.call();
		});
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Checks every 20 ms for up to 30 s, idling the main looper before each check. On time-out
		// it fails with the name of what it waited for.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	private static void clearFileProviderCache() throws Exception {
		// The field is private and static, so it is read by reflection with a null receiver.
		Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}
}
