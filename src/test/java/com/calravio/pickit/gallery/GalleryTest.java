package com.calravio.pickit.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.video.VideoViewActivity;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.calravio.pickit.print.PrintStatus;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintJob;
import com.calravio.pickit.print.ppvp.PrintService;
import com.pelratia.gallery.BucketViewFragment;
import com.pelratia.gallery.DateViewFragment;
import com.pelratia.gallery.FolderViewFragment;
import com.pelratia.gallery.MonthViewFragment;
import com.pelratia.gallery.ScrollViewFragment;
import com.pelratia.gallery.VideoBucketViewFragment;
import com.pelratia.gallery.VideoDateViewFragment;
import com.pelratia.gallery.VideoFolderViewFragment;
import com.pelratia.gallery.VideoMonthViewFragment;
import com.pelratia.gallery.data.BitmapViewHolder;
import com.pelratia.gallery.helpers.Common;
import com.pelratia.gallery.testapp.GalleryBucketView;
import com.pelratia.gallery.testapp.GalleryMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoOutputStandIn.Player.class, VideoOutputStandIn.Texture.class})
@SuppressWarnings("unchecked")
public class GalleryTest {
	Application app;
	MediaStoreStandIn media;
	File camera, screenshots;
	long red, green, yellow, blue;
	long may10, june2;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A tall screen lays out every cell of these short lists. cell(), itemCount(), dayCell()
		// and tap() look only at laid-out children.
		RuntimeEnvironment.setQualifiers("w360dp-h1400dp");
		camera = new File(app.getFilesDir(), "DCIM/Camera");
		screenshots = new File(app.getFilesDir(), "Pictures/Screenshots");
		may10 = time(2023, Calendar.MAY, 10);
		june2 = time(2023, Calendar.JUNE, 2);
	}

	@After
	public void tearDown() {
		// closed screens stop their thumbnail threads
		for (int i = screens.size() - 1; i >= 0; i--)
			screens.get(i).close();
		// These statics outlive a test. The device list, the queue, the service, the select limit
		// (set to 2 in one test) and the printer type go back to their starting values.
		P2PService.availableDevices.clear();
		PrintService.getPrintQueue().clear();
		PrintService.printService = null;
		Common.MAX_MULTI_SELECT = 10;
		Constants.setConnectedPrinterType(22);
	}

	/** Registers the media provider stand-in: three photos in Camera (10 May), one in Screenshots (2 June). */
	void givePhotos() throws Exception {
		// "media" is MediaStore's authority, so the app's queries reach this provider.
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		// Camera's photos are one minute apart, red oldest and yellow newest. Lists run newest
		// first, so in Camera yellow, green and red are positions 0, 1 and 2.
		red = media.addImage(jpeg(new File(camera, "red.jpg"), Color.RED), may10, 0);
		green = media.addImage(jpeg(new File(camera, "green.jpg"), Color.GREEN), may10 + 60000, 0);
		yellow = media.addImage(jpeg(new File(camera, "yellow.jpg"), Color.YELLOW), may10 + 120000, 0);
		blue = media.addImage(jpeg(new File(screenshots, "blue.jpg"), Color.BLUE), june2, 0);
	}

	/**
	 * A printer of the type (22: 640x1024 prints, 31: 896x896) found while the screen shows, announced as
	 * P2PService announces one (the app clears the list on each resume), and the print queue's service.
	 */
	static P2PService.PrinterDevice printerFound(int deviceType) throws Exception {
		// PrinterDevice is an inner class and needs a P2PService to belong to.
		P2PService.PrinterDevice printer = Robolectric.buildService(P2PService.class).get().new PrinterDevice();
		printer.deviceName = "Pickit-0042";
		printer.deviceType = deviceType;
		// The type is set before the handlers are told, so screens that react already see the new
		// print size.
		Constants.setConnectedPrinterType(printer.deviceType);
		P2PService.availableDevices.add(printer);
		Field handlers = P2PService.class.getDeclaredField("deviceListChangedHandlers");
		handlers.setAccessible(true);
		for (Handler h : (Set<Handler>) handlers.get(null))
			h.sendEmptyMessage(0);
		PrintService.printService = Robolectric.buildService(PrintService.class).get();
		idle();
		return printer;
	}

	/** G1: the folder, date and month tabs list the photos with their thumbnails; a folder tap opens its bucket. */
	@Test
	public void galleryTabsListPhotosWithThumbnails() throws Exception {
		givePhotos();
		GalleryActivity gallery = open(GalleryActivity.class, new Intent(app, GalleryActivity.class));

		AdapterView<?> folders = grid(gallery, R.id.gallery_gridview_layout_grid, 2);
		// newest first: Screenshots (2 June), then Camera with its newest photo on the cover
		assertEquals("Screenshots", text(cell(folders, 0), R.id.textview_folder_name));
		assertEquals("Camera", text(cell(folders, 1), R.id.textview_folder_name));
		assertEquals(Color.BLUE, thumbnailColor(folders, 0));
		assertEquals(Color.YELLOW, thumbnailColor(folders, 1));

		click(gallery.findViewById(R.id.radio_date));
		AdapterView<?> dates = grid(gallery, R.id.gallery_gridview_date, 4);
		// Four photos, newest first: position 3 is red, the oldest.
		assertEquals(Color.RED, thumbnailColor(dates, 3));
		// One header per day: 10 May and 2 June.
		assertEquals(2, headers(dates).size());

		click(gallery.findViewById(R.id.radio_month));
		// -1 skips the count check, because the month grid also holds day cells without photos;
		// dayCell() finds the cells that have one.
		AdapterView<?> months = grid(gallery, R.id.gallery_gridview_layout_grid, -1);
		assertEquals(Color.YELLOW, thumbnailColor(months, dayCell(months, 10)));
		assertEquals(Color.BLUE, thumbnailColor(months, dayCell(months, 2)));
		tap(months, dayCell(months, 2));
		Intent day = shadowOf(gallery).getNextStartedActivity();
		assertEquals(GalleryBucketActivity.class.getName(), day.getComponent().getClassName());
		// A day opens its bucket with load_type 2 and the date as yyyy-MM-dd. A folder, below,
		// uses 1 and its bucket id.
		assertEquals(2, day.getIntExtra("load_type", 0));
		assertEquals("2023-06-02", day.getStringExtra("load_parameter"));

		click(gallery.findViewById(R.id.radio_folders));
		folders = grid(gallery, R.id.gallery_gridview_layout_grid, 2);
		tap(folders, 1);
		Intent bucket = shadowOf(gallery).getNextStartedActivity();
		assertEquals(GalleryBucketActivity.class.getName(), bucket.getComponent().getClassName());
		assertEquals(1, bucket.getIntExtra("load_type", 0));
		assertEquals("Camera", bucket.getStringExtra("bucket_name"));
		assertEquals(bucketId(camera), bucket.getStringExtra("load_parameter"));

		// screens.get(0) is this gallery. After recreation, the new instance must show the folder
		// grid again.
		screens.get(0).recreate(); // turned: the folders show again
		grid((Activity) screens.get(0).get(), R.id.gallery_gridview_layout_grid, 2);
	}

	/** G1: with nothing in MediaStore each tab shows an empty grid and the tabs stay usable. */
	@Test
	public void emptyMediaStoreShowsEmptyGallery() throws Exception {
		GalleryActivity gallery = open(GalleryActivity.class, new Intent(app, GalleryActivity.class));
		grid(gallery, R.id.gallery_gridview_layout_grid, 0);
		click(gallery.findViewById(R.id.radio_date));
		grid(gallery, R.id.gallery_gridview_date, 0);
		click(gallery.findViewById(R.id.radio_month));
		grid(gallery, R.id.gallery_gridview_layout_grid, 0);
	}

	/** A swipe (SwipeDetected) moves the gallery to the next or previous view, from the one its tabs show. */
	@Test
	public void swipeMovesToTheNextGalleryView() throws Exception {
		givePhotos();
		VideoGalleryActivity videos = open(VideoGalleryActivity.class, new Intent(app, VideoGalleryActivity.class));
		grid(videos, R.id.gallery_gridview_layout_grid, 0);
		videos.SwipeDetected(3); // folders -> date
		idle();
		assertEquals(app.getString(R.string.gallery_title_date), text(videos.getWindow().getDecorView(), R.id.textview_titlebar_text));
		grid(videos, R.id.gallery_gridview_date, 0);
		View month = videos.findViewById(R.id.radio_month);
		waitUntil("clickable", month::isClickable);
		month.performClick();
		videos.getSupportFragmentManager().executePendingTransactions(); // the month view starts loading
		// The swipe comes while the month loader may still be running. Afterwards the date grid
		// must be what shows, not month results that arrive late.
		Thread.sleep(500);
		videos.SwipeDetected(4); // month -> date, before the month view's items came
		videos.getSupportFragmentManager().executePendingTransactions();
		idle();
		grid(videos, R.id.gallery_gridview_date, 0);

		GalleryActivity gallery = open(GalleryActivity.class, new Intent(app, GalleryActivity.class));
		grid(gallery, R.id.gallery_gridview_layout_grid, 2);
		gallery.SwipeDetected(4); // folders -> month
		idle();
		assertEquals(app.getString(R.string.gallery_title_month), text(gallery.getWindow().getDecorView(), R.id.textview_titlebar_text));
		AdapterView<?> months = grid(gallery, R.id.gallery_gridview_layout_grid, -1);
		assertEquals(Color.BLUE, thumbnailColor(months, dayCell(months, 2)));
	}

	/** G2: a day and a folder list their photos; a tap opens the pager at it; multi-select prints up to the limit. */
	@Test
	public void bucketListsPhotosOpensPagerAndPrintsSelection() throws Exception {
		givePhotos();
		GalleryBucketActivity day = open(GalleryBucketActivity.class, new Intent(app, GalleryBucketActivity.class)
				.putExtra("load_type", 2).putExtra("load_parameter", "2023-06-02").putExtra("bucket_name", "2 Jun 2023"));
		assertEquals(Color.BLUE, thumbnailColor(grid(day, R.id.gallery_gridview_layout_bucket_grid, 1), 0));

		// tearDown sets this back to 10.
		Common.MAX_MULTI_SELECT = 2;
		GalleryBucketActivity folder = open(GalleryBucketActivity.class, new Intent(app, GalleryBucketActivity.class)
				.putExtra("load_type", 1).putExtra("load_parameter", bucketId(camera)).putExtra("bucket_name", "Camera"));
		P2PService.PrinterDevice printer = printerFound(22);
		AdapterView<?> photos = grid(folder, R.id.gallery_gridview_layout_bucket_grid, 3);
		assertEquals("Camera", text(folder.getWindow().getDecorView(), R.id.textview_titlebar_text));
		assertEquals(Color.YELLOW, thumbnailColor(photos, 0));
		assertEquals(Color.RED, thumbnailColor(photos, 2));

		tap(photos, 1);
		Intent pager = shadowOf(folder).getNextStartedActivity();
		assertEquals(GalleryScrollActivity.class.getName(), pager.getComponent().getClassName());
		assertEquals(green, pager.getLongExtra("image_id", 0));
		assertEquals(1, pager.getIntExtra("load_type", 0));
		assertEquals(bucketId(camera), pager.getStringExtra("load_parameter"));

		click(folder.findViewById(R.id.btn_titlebar_apply)); // Multi select
		tap(photos, 0);
		tap(photos, 2);
		// Yellow and red already reach the limit of 2, so green's tap changes nothing.
		tap(photos, 1); // over the limit: refused
		assertEquals("2 photos selected", text(folder.getWindow().getDecorView(), R.id.textview_titlebar_text));
		assertEquals(View.VISIBLE, ((BitmapViewHolder) cell(photos, 2).getTag()).selectView.getVisibility());
		assertEquals(View.INVISIBLE, ((BitmapViewHolder) cell(photos, 1).getTag()).selectView.getVisibility());

		click(folder.findViewById(R.id.btn_titlebar_print));
		waitUntil("print status", () -> shadowOf(folder).peekNextStartedActivity() != null);
		assertEquals(PrintStatus.class.getName(), shadowOf(folder).getNextStartedActivity().getComponent().getClassName());
		// Yellow, then red: the two selected, in list order.
		assertPrinted(printer, Color.YELLOW, Color.RED);
	}

	/** Leaving multi-select and entering it again starts from no selection: nothing to print, no print screen. */
	@Test
	public void leavingMultiSelectClearsTheSelectionCount() throws Exception {
		givePhotos();
		GalleryBucketActivity folder = open(GalleryBucketActivity.class, new Intent(app, GalleryBucketActivity.class)
				.putExtra("load_type", 1).putExtra("load_parameter", bucketId(camera)).putExtra("bucket_name", "Camera"));
		printerFound(22);
		AdapterView<?> photos = grid(folder, R.id.gallery_gridview_layout_bucket_grid, 3);
		click(folder.findViewById(R.id.btn_titlebar_apply));
		tap(photos, 0);
		tap(photos, 1);
		click(folder.findViewById(R.id.btn_titlebar_close)); // leaves multi-select
		assertEquals("Camera", text(folder.getWindow().getDecorView(), R.id.textview_titlebar_text));

		click(folder.findViewById(R.id.btn_titlebar_apply));
		assertEquals("0 photos selected", text(folder.getWindow().getDecorView(), R.id.textview_titlebar_text));
		click(folder.findViewById(R.id.btn_titlebar_print));
		// Printing may start off the main thread, so it is given time before the check that
		// nothing started.
		Thread.sleep(500);
		idle();
		assertEquals(null, shadowOf(folder).peekNextStartedActivity());
		assertEquals(0, PrintService.getPrintQueue().size());
	}

	/** G3: swipe to the next photo; edit opens the preview with it; print queues it. */
	@Test
	public void pagerSwipesEditsAndPrints() throws Exception {
		givePhotos();
		GalleryScrollActivity scroll = open(GalleryScrollActivity.class, new Intent(app, GalleryScrollActivity.class)
				.putExtra("image_id", green).putExtra("load_type", 1).putExtra("load_parameter", bucketId(camera)).putExtra("bucket_name", "Camera"));
		P2PService.PrinterDevice printer = printerFound(22);
		ViewPager pager = scroll.findViewById(R.id.viewpager_gallery_scroll);
		waitUntil("pager filled", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		// The pager only scrolls to the photo while frames are drawn.
		settle(pager); // it scrolls to the photo
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Color.GREEN, pageColor(pager));

		// Position 2 is red, the oldest Camera photo.
		swipeLeft(pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(Color.RED, pageColor(pager));

		click(scroll.findViewById(R.id.btn_titlebar_edit));
		Intent edit = shadowOf(scroll).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(new File(camera, "red.jpg").getAbsolutePath(), edit.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));

		click(scroll.findViewById(R.id.btn_titlebar_print));
		waitUntil("print status", () -> shadowOf(scroll).peekNextStartedActivity() != null);
		assertEquals(PrintStatus.class.getName(), shadowOf(scroll).getNextStartedActivity().getComponent().getClassName());
		assertPrinted(printer, Color.RED);
	}

	/** With a square printer, the border preview shows the photo inside the square frame's border. */
	@Test
	public void squareBorderPreviewFitsThePhotoInsideTheFrame() throws Exception {
		givePhotos();
		GalleryScrollActivity scroll = open(GalleryScrollActivity.class, new Intent(app, GalleryScrollActivity.class)
				.putExtra("image_id", blue).putExtra("load_type", 1).putExtra("load_parameter", bucketId(screenshots)));
		printerFound(31); // a 896x896 printer, photo area 736x736
		ViewPager pager = scroll.findViewById(R.id.viewpager_gallery_scroll);
		waitUntil("pager filled", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
		click(scroll.findViewById(R.id.layout_gallery_checkbox_fitimage));
		settle(pager);

		View frame = currentPage(pager).findViewById(R.id.fragment_scroll_page_layout_polaroid_square);
		View photo = currentPage(pager).findViewById(R.id.fragment_scroll_page_imageview_polaroid_square);
		assertTrue(frame.isShown());
		// Each side is 736/896 of the frame, e.g. 368 px in a 448 px frame, with 2 px allowed for
		// rounding.
		assertEquals(frame.getWidth() * 736 / 896, photo.getWidth(), 2);
		assertEquals(frame.getHeight() * 736 / 896, photo.getHeight(), 2);
		click(scroll.findViewById(R.id.layout_gallery_checkbox_fitimage)); // border preview off again
	}

	/** G4: started to pick a photo (as CollageFragment does), the gallery returns the path picked in a folder. */
	@Test
	public void pickModeReturnsThePickedPath() throws Exception {
		givePhotos();
		GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
				new Intent(app, GalleryActivity.class).putExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, true)).setup().get();
		// Position 0 is Screenshots, whose only photo is blue.
		tap(grid(gallery, R.id.gallery_gridview_layout_grid, 2), 0);
		ShadowActivity.IntentForResult open = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(100, open.requestCode);
		assertTrue(open.intent.getBooleanExtra(Constants.RETURN_IMAGE_SELECTION_RESULT, false));

		GalleryBucketActivity bucket = open(GalleryBucketActivity.class, open.intent);
		tap(grid(bucket, R.id.gallery_gridview_layout_bucket_grid, 1), 0);
		assertTrue(bucket.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bucket).getResultCode());

		// The bucket's result is handed back to the gallery as the system would do on return.
		shadowOf(gallery).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(bucket).getResultIntent());
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		assertEquals(new File(screenshots, "blue.jpg").getAbsolutePath(),
				shadowOf(gallery).getResultIntent().getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
	}

	/** The library's date view of videos and photo pager come back when the system makes their screen again (rotation). */
	@Test
	public void libraryFragmentsComeBackWithTheirScreen() throws Exception {
		givePhotos();
		ActivityController<GalleryMain> host = Robolectric.buildActivity(GalleryMain.class).setup();
		screens.add(host);
		host.get().getSupportFragmentManager().beginTransaction().replace(R.id.gallery_placeholder, new VideoDateViewFragment(true)).commitNow();
		grid(host.get(), R.id.gallery_gridview_date, 0);
		host.recreate();
		// After recreation the fragment must still list videos (there are none), not the 4 photos.
		grid(host.get(), R.id.gallery_gridview_date, 0); // the videos still (none), not the 4 photos

		ScrollViewFragment photos = new ScrollViewFragment();
		host.get().getSupportFragmentManager().beginTransaction().replace(R.id.gallery_placeholder, photos).commitNow();
		photos.startFor(2, bucketId(camera), green);
		ViewPager pager = host.get().findViewById(R.id.viewpager_gallery_scroll);
		waitUntil("pager filled", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		// Recreating with a filled pager must not throw.
		host.recreate();
	}

	/** A library view made again for its kept fragment (back from the back stack) ends the last view's thumbnail loader. */
	@Test
	public void viewBackFromTheBackStackEndsTheLastThumbnailLoader() throws Exception {
		givePhotos();
		GalleryMain host = open(GalleryMain.class, new Intent(app, GalleryMain.class));
		FragmentManager fm = host.getSupportFragmentManager();
		for (Fragment fragment : new Fragment[] {new VideoBucketViewFragment(), new BucketViewFragment(), new FolderViewFragment(),
				new DateViewFragment(), new MonthViewFragment(), new ScrollViewFragment(), new VideoFolderViewFragment(),
				new VideoDateViewFragment(true), new VideoMonthViewFragment()}) {
			fm.beginTransaction().replace(R.id.gallery_placeholder, fragment).commitNow();
			// The loader thread is read before the fragment's view goes. After the pop the
			// fragment makes a new view, and the old thread must end within 5 s.
			Thread loader = (Thread) field(field(fragment, "imageQueueLoader"), "workerThread");
			// commitNow cannot be used with addToBackStack, so a commit followed by
			// executePendingTransactions does the same at once.
			fm.beginTransaction().replace(R.id.gallery_placeholder, new Fragment()).addToBackStack(null).commit();
			fm.executePendingTransactions();
			fm.popBackStackImmediate();
			assertTrue(fragment.getView().isShown());
			loader.join(5000);
			assertFalse(fragment.getClass().getSimpleName(), loader.isAlive());
		}
	}

	/** G5: a video folder, its video, the player: it plays, the strip shows frames, stepping moves, the frame is taken. */
	@Test
	public void videoPlaysStepsAndHandsTheShownFrameToThePreview() throws Exception {
		media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		File clip = new File(camera, "clip.mp4");
		camera.mkdirs();
		// The file is empty: duration, frames and playback come from the Robolectric shadows set
		// up below.
		new FileOutputStream(clip).close();
		String path = clip.getAbsolutePath();
		// a 20 s video: red at the start, then green, blue, yellow, cyan at 4, 8, 12, 16 s (the strip's 4 frames)
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};
		for (int i = 0; i < 5; i++) {
			Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
			frame.eraseColor(colors[i]);
			// Frame times are in µs, so i * 4000000 gives 4, 8, 12 and 16 s.
			ShadowMediaMetadataRetriever.addFrame(path, i == 0 ? 1 : i * 4000000L, frame); // (the shadow gives its first frame for 1 µs)
		}
		// 20000 ms long, prepared with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(20000, 0));
		media.addVideo(clip, may10);

		VideoGalleryActivity videos = open(VideoGalleryActivity.class, new Intent(app, VideoGalleryActivity.class));
		AdapterView<?> folders = grid(videos, R.id.gallery_gridview_layout_grid, 1);
		assertEquals("Camera", text(cell(folders, 0), R.id.textview_folder_name));
		assertEquals(Color.RED, thumbnailColor(folders, 0));
		tap(folders, 0);

		Intent open = shadowOf(videos).getNextStartedActivity();
		VideoGalleryBucketActivity bucket = open(VideoGalleryBucketActivity.class, open);
		AdapterView<?> clips = grid(bucket, R.id.gallery_gridview_layout_bucket_grid, 1);
		assertEquals(Color.RED, thumbnailColor(clips, 0));
		assertTrue(((BitmapViewHolder) cell(clips, 0).getTag()).videoIconImageView.isShown());
		List<ShadowMediaPlayer> probes = new ArrayList<>();
		// Records every player made while the clip is tapped.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> probes.add(shadow));
		tap(clips, 0);
		ShadowMediaPlayer.setCreateListener(null);
		assertEquals(1, probes.size()); // the bucket's check that the video plays: that player is let go
		assertEquals(ShadowMediaPlayer.State.END, probes.get(0).getState());

		open = shadowOf(bucket).getNextStartedActivity();
		assertEquals(path, open.getStringExtra("Path"));
		VideoViewActivity player = open(VideoViewActivity.class, open);
		HorizontalListView strip = player.findViewById(R.id.video_scroll_frames);
		waitUntil("frame strip", () -> strip.getAdapter() != null);
		settle(strip); // the screen draws: the video's surface is there, the player starts
		// One second of play, so the seek bar has reached at least 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		SeekBar seekBar = player.findViewById(R.id.video_player_seekbar);
		assertEquals(20000, seekBar.getMax());
		assertTrue(seekBar.getProgress() >= 1000);
		assertEquals("00:00:20", text(player.getWindow().getDecorView(), R.id.textview_video_time_total));

		assertEquals(4, strip.getAdapter().getCount());
		for (int i = 0; i < 4; i++) {
			ImageView frame = strip.getChildAt(i).findViewById(R.id.imageview_thumbnail);
			// The strip skips the red start frame: cell i shows the frame at (i + 1) * 4 s.
			int color = colors[i + 1];
			waitUntil("strip frame " + i, () -> frame.getDrawable() instanceof BitmapDrawable
					&& near(((BitmapDrawable) frame.getDrawable()).getBitmap().getPixel(10, 10)) == color);
		}

		// Child 1 is the 8 s frame, and the player seeks there.
		strip.performItemClick(strip.getChildAt(1), 1, 1); // the 8 s frame
		idle();
		assertEquals(8000, position(player));
		// the step buttons ("<" and ">") sit either side of play/pause (its image and word)
		ViewGroup controls = (ViewGroup) player.findViewById(R.id.videoPlayPause).getParent().getParent();
		assertEquals(">", ((TextView) controls.getChildAt(2)).getText().toString());
		click(controls.getChildAt(2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(8150, position(player), 10); // a step forward (150 ms)
		click(controls.getChildAt(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// 8150 - 750 + 250 = 7650, with 10 ms allowed.
		assertEquals(7650, position(player), 10); // a step back (750 ms less, then 250 ms played)

		strip.performItemClick(strip.getChildAt(1), 1, 1);
		idle();
		assertEquals(8000, position(player));
		click(player.findViewById(R.id.btn_preview_print)); // take the frame
		waitUntil("preview", () -> shadowOf(player).peekNextStartedActivity() != null);
		Intent preview = shadowOf(player).getNextStartedActivity();
		assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
		Bitmap taken = BitmapFactory.decodeFile(preview.getStringExtra(Constants.CAMERA_CAPTURE_FILE_URI));
		// The frame at 8 s is blue.
		assertEquals(Color.BLUE, near(taken.getPixel(taken.getWidth() / 2, taken.getHeight() / 2)));
	}

	/** The player closes cleanly before its video's surface appears, and right after a step: nothing of it runs on. */
	@Test
	public void videoPlayerClosesBeforeItsSurfaceAndAfterAStep() throws Exception {
		File clip = new File(camera, "clip.mp4");
		camera.mkdirs();
		new FileOutputStream(clip).close();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(20000, 0));
		Intent play = new Intent(app, VideoViewActivity.class).putExtra("Path", clip.getAbsolutePath());
		open(VideoViewActivity.class, play);
		// The only screen in this test so far, closed before any surface exists.
		screens.remove(0).close(); // no surface yet, so no player

		VideoViewActivity player = open(VideoViewActivity.class, play);
		settle(player.findViewById(R.id.video_scroll_frames)); // the surface appears, the player plays
		// Child 2 is ">". The screen is closed before its 150 ms pause comes.
		click(((ViewGroup) player.findViewById(R.id.videoPlayPause).getParent().getParent()).getChildAt(2)); // ">" pauses it 150 ms later
		screens.remove(0).close();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// After the close and a second of idling, no time update may still be queued.
		assertFalse(((Handler) field(player, "handler")).hasCallbacks((Runnable) field(player, "updateTimeTask")));
	}

	/** The value of the object's own (private) field. */
	static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared by the object's own class, not inherited
		// ones. Each fragment class used with it must declare the field itself.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The player's position in ms. */
	static int position(VideoViewActivity player) throws Exception {
		Field f = VideoViewActivity.class.getDeclaredField("mediaPlayer");
		f.setAccessible(true);
		return ((MediaPlayer) f.get(player)).getCurrentPosition();
	}

	/** G6: the library's sample screens: GalleryMain lists the folders, a folder opens GalleryBucketView with its photos. */
	@Test
	public void sampleScreensListTheMedia() throws Exception {
		givePhotos();
		GalleryMain main = open(GalleryMain.class, new Intent(app, GalleryMain.class));
		AdapterView<?> folders = grid(main, R.id.gallery_gridview_layout_grid, 2);
		assertEquals("Camera", text(cell(folders, 1), R.id.textview_folder_name));
		assertEquals(Color.YELLOW, thumbnailColor(folders, 1));
		tap(folders, 1);

		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryBucketView.class.getName(), open.getComponent().getClassName());
		GalleryBucketView bucket = open(GalleryBucketView.class, open);
		AdapterView<?> photos = grid(bucket, R.id.gallery_gridview_layout_bucket_grid, 3);
		assertEquals(Color.YELLOW, thumbnailColor(photos, 0));
		assertEquals(Color.GREEN, thumbnailColor(photos, 1));
		assertEquals(Color.RED, thumbnailColor(photos, 2));
	}

	// ---- helpers

	List<ActivityController<?>> screens = new ArrayList<>();

	/** Opens the screen as Android does: the one shown so far is paused under it. */
	<T extends Activity> T open(Class<T> screen, Intent intent) {
		if (!screens.isEmpty())
			screens.get(screens.size() - 1).pause();
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	static long time(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// clear() zeroes every other field. Noon keeps the photos taken 1 and 2 minutes later on
		// the same local date.
		c.set(year, month, day, 12, 0);
		return c.getTimeInMillis();
	}

	/** A 720x1080 JPEG of one colour (large enough for a 640x1024 print without the low-resolution warning). */
	static File jpeg(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(720, 1080, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return file;
	}

	static String bucketId(File folder) {
		// The bucket id the tests expect: the hash of the lowercased absolute path, as a string.
		return String.valueOf(folder.getAbsolutePath().toLowerCase().hashCode());
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The print queue holds one 640x1024 print per colour, in order, for the printer. */
	static void assertPrinted(P2PService.PrinterDevice printer, int... colors) {
		assertEquals(colors.length, PrintService.getPrintQueue().size());
		int i = 0;
		for (PrintJob job : PrintService.getPrintQueue()) {
			Bitmap print = BitmapFactory.decodeFile(job.fileName);
			assertEquals(640, print.getWidth());
			assertEquals(1024, print.getHeight());
			// (320, 512) is the centre of a 640 x 1024 print.
			assertEquals(colors[i++], near(print.getPixel(320, 512)));
			assertEquals(printer.address, job.address);
		}
	}

	/** Drags the pager's page two thirds of its width to the left, as a finger does. */
	static void swipeLeft(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		int y = pager.getHeight() / 2;
		// Starts 10 px from the right edge and moves in 10 steps of 2/30 of the width, 20 ms
		// apart, ending 2/3 of the width to the left. On a 360 px pager that is 24 px per step,
		// 240 px in all.
		int x = pager.getWidth() - 10;
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			pager.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x - i * pager.getWidth() * 2 / 30, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x - pager.getWidth() * 2 / 3, y, 0));
		settle(pager);
	}

	/** Lets the screen draw its frames for a second (the pager scrolls while it is drawn). */
	static void settle(View view) {
		View root = view.getRootView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// 60 frames of 16 ms, about a second; each draw lets a running scroll advance.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			root.draw(new Canvas(screen));
		}
	}

	/** The colour in the middle of the photo of the page the pager shows. */
	static int pageColor(ViewPager pager) {
		ImageView photo = currentPage(pager).findViewById(R.id.fragment_scroll_page_imageview);
		Bitmap b = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		return near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}

	static View currentPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The shown page is the child whose left edge equals the pager's scroll position.
			if (page.getLeft() == pager.getScrollX())
				return page;
		}
		StringBuilder sb = new StringBuilder("no page shown: scroll " + pager.getScrollX() + " w " + pager.getWidth() + " h " + pager.getHeight());
		for (int i = 0; i < pager.getChildCount(); i++)
			sb.append(" child ").append(pager.getChildAt(i).getLeft()).append("/").append(pager.getChildAt(i).getWidth());
		throw new AssertionError(sb.toString());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// Waits up to 60 s. The final idle and check name the condition when it never held.
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			idle();
			Thread.sleep(10);
		}
		idle();
		assertTrue(what, condition.getAsBoolean());
	}

	static void click(View v) throws InterruptedException {
		waitUntil("clickable", v::isClickable);
		assertTrue(v.performClick());
		idle();
	}

	/** The grid of the shown fragment, once its loader has filled it with count items (-1: any). */
	static AdapterView<?> grid(Activity activity, int id, int count) throws InterruptedException {
		waitUntil("grid loaded", () -> {
			AdapterView<?> g = activity.findViewById(id);
			// The progress view is GONE once the loader has finished.
			return g != null && g.getAdapter() != null && activity.findViewById(R.id.progress_gallery).getVisibility() == View.GONE;
		});
		AdapterView<?> grid = activity.findViewById(id);
		if (count >= 0)
			assertEquals(count, itemCount(grid));
		return grid;
	}

	/** Number of media items (cells with a holder) the grid's adapter offers. */
	static int itemCount(AdapterView<?> grid) {
		// Counts distinct positions, so cells without a holder, such as headers and fillers, do
		// not count.
		Set<Integer> positions = new HashSet<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			Object tag = grid.getChildAt(i).getTag();
			if (tag instanceof BitmapViewHolder)
				positions.add(((BitmapViewHolder) tag).position);
		}
		return positions.size();
	}

	/** The shown cell of the item at the fragment's list position. */
	static View cell(AdapterView<?> grid, int position) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			Object tag = grid.getChildAt(i).getTag();
			if (tag instanceof BitmapViewHolder && ((BitmapViewHolder) tag).position == position)
				return grid.getChildAt(i);
		}
		throw new AssertionError("no cell for " + position);
	}

	static void tap(AdapterView<?> grid, int position) {
		View v = cell(grid, position);
		int index = grid.indexOfChild(v);
		// performItemClick takes the adapter position: the first visible position plus the child's
		// index.
		grid.performItemClick(v, grid.getFirstVisiblePosition() + index, 0);
		idle();
	}

	/** The colour in the middle of the thumbnail shown in the item's cell, once it has arrived. */
	static int thumbnailColor(AdapterView<?> grid, int position) throws InterruptedException {
		ImageView image = ((BitmapViewHolder) cell(grid, position).getTag()).imageView;
		waitUntil("thumbnail of " + position,
				() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap() != null);
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		return near(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}

	/** The pure colour a JPEG pixel stands for. */
	static int near(int pixel) {
		// Each channel above 128 becomes 255 and the rest 0, so JPEG pixels compare equal to the
		// Color constants.
		return Color.rgb(Color.red(pixel) > 128 ? 255 : 0, Color.green(pixel) > 128 ? 255 : 0, Color.blue(pixel) > 128 ? 255 : 0);
	}

	static Set<String> headers(AdapterView<?> grid) {
		Set<String> texts = new HashSet<>();
		collectHeaders((ViewGroup) grid, texts);
		return texts;
	}

	static void collectHeaders(ViewGroup group, Set<String> texts) {
		for (int i = 0; i < group.getChildCount(); i++) {
			// StickyGridHeaders keeps a header row's view as the tag of the row's first filler cell
			Object tag = group.getChildAt(i).getTag();
			if (tag instanceof View && ((View) tag).findViewById(R.id.textview_gallery_header) != null)
				texts.add(((TextView) ((View) tag).findViewById(R.id.textview_gallery_header)).getText().toString());
		}
	}

	/** The list position of the month-view cell of the given day that holds a photo. */
	static int dayCell(AdapterView<?> grid, int day) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			View v = grid.getChildAt(i);
			Object tag = v.getTag();
			TextView number = v.findViewById(R.id.textview_month_day);
			// A holder id of -1 marks a day cell with no photo.
			if (tag instanceof BitmapViewHolder && ((BitmapViewHolder) tag).id != -1 && number.getText().toString().equals("" + day))
				return ((BitmapViewHolder) tag).position;
		}
		throw new AssertionError("no day " + day);
	}
}
