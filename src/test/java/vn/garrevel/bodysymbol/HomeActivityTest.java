/*
 * Drives HomeActivity under Robolectric on a fake device: a fresh external storage folder and two
 * registered cameras per test, a camera shadow whose takePicture returns a fixed two-colour photo,
 * and, where needed, a media-store provider. Each test starts the activity through Start.launch
 * and acts through clicks on views, popups and dialog buttons. Queued main-looper work then runs
 * through idle. Checks read the tile PNGs under .bodysymbol/tmp, the activity's preferences and
 * the shadowed camera. Colours are checked with share, which counts strongly coloured pixels in a
 * rectangle rather than exact values, so JPEG and scaling noise do not break the checks.
 */
package vn.garrevel.bodysymbol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Config line swaps PhotoCamera in for the default camera shadow in every test here. NATIVE
 * graphics makes Bitmap pixels, Canvas drawing and JPEG or PNG coding real, which share depends
 * on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = HomeActivityTest.PhotoCamera.class)
public class HomeActivityTest {

	/** The device's camera with a sensor: hands the jpeg callback a photo, left half blue, right half green. */
	@Implements(Camera.class)
	public static class PhotoCamera extends ShadowCamera {
		@RealObject
		Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// A portrait 200x300 frame: blue fills x 0 to 100 and green the rest. The photo tests
			// read which colour ends up on top to see how the saved picture was turned and
			// mirrored.
			Bitmap photo = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
			photo.eraseColor(Color.GREEN);
			Paint blue = new Paint();
			blue.setColor(Color.BLUE);
			new Canvas(photo).drawRect(0, 0, 100, 300, blue);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 95, bytes);
			// The jpeg callback runs at once inside the click, so the activity's handling of the
			// photo is done when the click returns. shutter and raw are never called.
			jpeg.onPictureTaken(bytes.toByteArray(), real);
		}
	}

	/** The device's media store: a scanned file gets a content Uri named after it. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/" + new File(arg).getName()));
			return out;
		}

		/**
		 * The remaining provider methods do nothing and return empty values.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Set by start; the controller drives later lifecycle steps, and the helpers below read
	 * activity.
	 */
	ActivityController<HomeActivity> controller;
	HomeActivity activity;

	/** External storage, the same folder in every test, since HomeActivity keeps its path once loaded. */
	static final File STORAGE = new File("target/storage").getAbsoluteFile();

	/**
	 * Depth first, so each folder is already empty when its own delete runs; a failed delete is
	 * ignored.
	 */
	static void delete(File file) {
		File[] inside = file.listFiles();
		if (inside != null)
			for (File each : inside)
				delete(each);
		file.delete();
	}

	@Before
	public void device() {
		// Wiped and made again before every test, so tiles and saved pictures never carry over
		// from one test to the next.
		delete(STORAGE);
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		// Camera 0 faces back at 90 degrees and camera 1 faces front at 270;
		// switchCameraIsDisabledWithOneCamera clears these to leave one.
		Start.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		Start.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
	}

	HomeActivity start() {
		controller = Start.launch();
		return activity = controller.get();
	}

	static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	int gridSizeIcon() {
		// Reads which drawable resource the grid-size button shows, from the shadow's record of
		// the resource id the drawable was created from.
		return shadowOf(((ImageButton) activity.findViewById(R.id.change_res)).getDrawable()).getCreatedFromResId();
	}

	static File tile(int index) {
		// Tile n of the grid is stored as n.png in this folder; its bitmap is read back with
		// tileBitmap.
		return new File(Environment.getExternalStorageDirectory(), ".bodysymbol/tmp/" + index + ".png");
	}

	static Bitmap tileBitmap(int index) {
		return BitmapFactory.decodeFile(tile(index).getAbsolutePath());
	}

	/** The share of strongly coloured pixels (red, green or blue as named by color) in a part of a picture. */
	static float share(Bitmap b, int color, int left, int top, int right, int bottom) {
		// A pixel counts only if alpha is above 50 and each channel fits: above 150 where color's
		// channel is above 128, otherwise below 110. For Color.RED, (200, 40, 30) counts but (200,
		// 130, 30) does not. The result is hits over the rectangle's area, so 0.9 means 90
		// percent; the rectangle is half-open and an empty one gives NaN.
		int hits = 0;
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++) {
				int p = b.getPixel(x, y);
				int[] c = { Color.red(p), Color.green(p), Color.blue(p) };
				int[] want = { Color.red(color), Color.green(color), Color.blue(color) };
				boolean hit = Color.alpha(p) > 50;
				for (int i = 0; i < 3; i++)
					hit &= want[i] > 128 ? c[i] > 150 : c[i] < 110;
				if (hit)
					hits++;
			}
		return (float) hits / ((right - left) * (bottom - top));
	}

	static void idle() {
		// Runs the main-looper tasks that are due now; delayed ones wait for idleFor, as the
		// self-timer test uses.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void clickView(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static ViewGroup popup() {
		// The application shadow's most recent popup; asserting it is showing makes a popup that
		// was already dismissed fail here.
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(window.isShowing());
		return (ViewGroup) window.getContentView();
	}

	static void clickPopupItem(int pos) {
		popup().getChildAt(pos).performClick();
		idle();
	}

	/** Taps a tile of the grid and picks an item of its popup. */
	void tileAction(int index, int pos) {
		// imgView holds the grid's tile views, and a tap opens a popup of five items. Position 0
		// opens the camera view, as openCamera relies on.
		activity.imgView[index].performClick();
		idle();
		assertEquals(5, popup().getChildCount());
		clickPopupItem(pos);
	}

	static AlertDialog dialog() {
		// Null when no alert dialog was shown since the last ShadowAlertDialog.reset, which the
		// notice tests rely on.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	static void button(AlertDialog dialog, int which) {
		// which is BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; idle lets work posted by
		// the click run.
		dialog.getButton(which).performClick();
		idle();
	}

	SharedPreferences prefs() {
		// getPreferences is the activity's own preferences file, which outlives a destroy and
		// restart within one test.
		return activity.getPreferences(Context.MODE_PRIVATE);
	}

	Camera camera() {
		// The Preview's current Camera object, which switchCamera replaces, so tests fetch it
		// again after a switch.
		return activity.cameraPreview.camera;
	}

	@Test
	public void firstStartCutsTheHeartIntoTiles() {
		start();
		// Sixteen files for the default 4x4 grid. Each tile is 80x120, so the symbol picture is
		// 320x480.
		assertEquals(16, tile(0).getParentFile().list().length);
		Bitmap corner = tileBitmap(0);
		assertEquals(80, corner.getWidth());
		assertEquals(120, corner.getHeight());
		// The corner tile is transparent at the edge, and tile 5 lies wholly inside the red shape.
		assertEquals(0, Color.alpha(corner.getPixel(5, 5)));
		assertTrue(share(tileBitmap(5), Color.RED, 0, 0, 80, 120) > 0.9f);
		TableLayout grid = activity.findViewById(R.id.main_symbol_frame);
		assertEquals(4, grid.getChildCount());
		assertEquals(4, ((TableRow) grid.getChildAt(3)).getChildCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.for_normal_view).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.take_photo).getVisibility());
	}

	@Test
	public void laterStartRestoresTheSavedChoices() {
		start();
		// The saved choices are read at start, so the activity is destroyed and launched again to
		// see them.
		prefs().edit().putString("BODY_SYMBOL", "star").putInt("RES", 5).commit();
		controller.pause().stop().destroy();
		start();
		// A 20x20 square at the middle of the 320x480 symbol is yellow, showing that the star was
		// loaded.
		assertTrue(share(activity.symbolBitmap, Color.YELLOW, 150, 230, 170, 250) > 0.9f);
		assertEquals(5, ((TableLayout) activity.findViewById(R.id.main_symbol_frame)).getChildCount());
		assertEquals(R.drawable.ic5x5, gridSizeIcon());
	}

	@Test
	public void folderThatCannotBeMadeAlertsAndClosesTheApp() throws Exception {
		// A plain file takes the app folder's name, so the folder cannot be made; createNewFile
		// returns true only because the folder was wiped.
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".bodysymbol").createNewFile());
		start();
		AlertDialog alert = dialog();
		assertEquals("SD Card is full or does not exists!", message(alert));
		button(alert, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "w400dp-h640dp-xhdpi")
	public void hdNoticeOpensTheMarketAndStops() {
		start();
		AlertDialog notice = dialog();
		assertTrue(message(notice).contains("HD version"));
		button(notice, AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=vn.garrevel.bodysymbol.hd"),
				shadowOf(activity).getNextStartedActivity().getData());
		// The positive button stores 999 under this key, and the next start then shows no notice.
		assertEquals(999, prefs().getInt("1.0noticed_hd_version", 0));
		controller.pause().stop().destroy();
		// Clears the dialog record so that dialog() sees only what the new start shows.
		ShadowAlertDialog.reset();
		start();
		assertNull(dialog());
	}

	@Test
	@Config(qualifiers = "w400dp-h640dp-xhdpi")
	public void hdNoticeShowsThreeTimesAtMostAndNotWhenInstalled() {
		for (int i = 1; i <= 4; i++) {
			ShadowAlertDialog.reset();
			start();
			// The notice is shown on starts 1 to 3 and not on the fourth.
			assertEquals(i <= 3, dialog() != null);
			if (i <= 3)
				button(dialog(), AlertDialog.BUTTON_NEGATIVE);
			controller.pause().stop().destroy();
		}
		// Clearing the preferences starts the count again; the neutral button stores 1000.
		prefs().edit().clear().commit();
		ShadowAlertDialog.reset();
		start();
		button(dialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals(1000, prefs().getInt("1.0noticed_hd_version", 0));
		prefs().edit().clear().commit();
		PackageInfo hd = new PackageInfo();
		hd.packageName = "vn.garrevel.bodysymbol.hd";
		hd.applicationInfo = new ApplicationInfo();
		hd.applicationInfo.packageName = hd.packageName;
		// With the HD package installed, no notice is shown even though the count has been
		// cleared.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hd);
		ShadowAlertDialog.reset();
		start();
		assertNull(dialog());
	}

	@Test
	public void gridSizeRebuildsTheTilesAndTheSizeInUseDoesNothing() {
		start();
		// Turns tile 0 to landscape (120 wide), so a rebuild of the tiles would be visible.
		tileAction(0, 1);
		clickView(R.id.change_res);
		clickPopupItem(0);
		// Item 0 is the size already in use: tile 0 keeps its turned width of 120, so nothing was
		// rebuilt.
		assertEquals(120, tileBitmap(0).getWidth());
		clickView(R.id.change_res);
		assertEquals(3, popup().getChildCount());
		clickPopupItem(1);
		assertEquals(5, prefs().getInt("RES", 0));
		assertEquals(R.drawable.ic5x5, gridSizeIcon());
		// Item 1 gives 5x5: 25 tiles of 320/5 = 64 by 480/5 = 96.
		assertEquals(25, activity.imgView.length);
		assertEquals(64, tileBitmap(24).getWidth());
		assertEquals(96, tileBitmap(24).getHeight());
	}

	@Test
	public void tileActionsTurnMirrorAndFlipTheTile() {
		start();
		Bitmap before = tileBitmap(4);
		// Red shares of tile 4's left and right halves, compared after each action with a 0.05
		// tolerance for resampling.
		float left = share(before, Color.RED, 0, 0, 40, 120), right = share(before, Color.RED, 40, 0, 80, 120);
		tileAction(4, 1);
		Bitmap turned = tileBitmap(4);
		assertEquals(120, turned.getWidth());
		// After the turn, what lay in the left half is in the top half (rows 0 to 40 of the 120x80
		// tile).
		assertEquals(left, share(turned, Color.RED, 0, 0, 120, 40), 0.05f);
		assertEquals(right, share(turned, Color.RED, 0, 40, 120, 80), 0.05f);
		tileAction(4, 2);
		// Position 2 gives a portrait tile whose left strip again matches the old left half;
		// position 3 then brings the old right half's content to the left.
		assertEquals(left, share(tileBitmap(4), Color.RED, 0, 0, 40, 120), 0.05f);
		tileAction(4, 3);
		assertEquals(right, share(tileBitmap(4), Color.RED, 0, 0, 40, 120), 0.05f);

		before = tileBitmap(1);
		float bottom = share(before, Color.RED, 0, 60, 80, 120);
		tileAction(1, 4);
		// Position 4 moves the bottom half's red to the top and leaves no red below.
		assertEquals(bottom, share(tileBitmap(1), Color.RED, 0, 0, 80, 60), 0.05f);
		assertEquals(0f, share(tileBitmap(1), Color.RED, 0, 60, 80, 120), 0.01f);
	}

	void openCamera(int index) {
		tileAction(index, 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.take_photo).getVisibility());
	}

	@Test
	public void takePhotoShowsTheTilePartAndSavesTheTurnedPhoto() {
		start();
		openCamera(5);
		assertEquals(View.GONE, activity.findViewById(R.id.grid).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.for_take_photo).getVisibility());
		Bitmap part = shown(activity.findViewById(R.id.symbol));
		assertEquals(80, part.getWidth());
		// The camera view shows tile 5's part of the symbol at tile size, with a running preview
		// behind it.
		assertTrue(share(part, Color.RED, 0, 0, 80, 120) > 0.9f);
		assertTrue(shadowOf(camera()).isPreviewing());

		clickView(R.id.take_photo_bt);
		Bitmap photo = tileBitmap(5);
		// The 200x300 photo is turned to 300x200 and scaled by 0.6 to 180x120, with the blue half
		// on top.
		assertEquals(180, photo.getWidth());
		assertEquals(120, photo.getHeight());
		assertTrue(share(photo, Color.BLUE, 0, 0, 180, 60) > 0.9f);
		assertTrue(share(photo, Color.GREEN, 0, 60, 180, 120) > 0.9f);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.grid).getVisibility());
		Bitmap shown = shown(activity.imgView[5]);
		assertTrue(share(shown, Color.BLUE, 0, 0, 80, 60) > 0.9f);
		// Taking the picture stops the preview.
		assertFalse(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void selfTimerTakesThePhotoAfterTheDelay() {
		start();
		openCamera(5);
		activity.onSelfTimerClick(activity.findViewById(R.id.take_photo_bt));
		// Four delay choices. Item 0 fires after 5000 ms: at 4900 ms tile 5 is still the 80-wide
		// symbol part and the button is still disabled.
		assertEquals(4, popup().getChildCount());
		clickPopupItem(0);
		assertFalse(activity.findViewById(R.id.take_photo_bt).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertEquals(80, tileBitmap(5).getWidth());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(activity.findViewById(R.id.take_photo_bt).isEnabled());
		assertEquals(180, tileBitmap(5).getWidth());
	}

	@Test
	public void zoomStepsByFiveWithinTheCameraRange() {
		start();
		openCamera(0);
		Camera.Parameters params = camera().getParameters();
		// A maximum zoom of 12 makes the steps of 5 clamp: in from 0 goes 5, 10, 12, 12; out from
		// there goes 7, 2, 0, 0.
		params.set("max-zoom", 12);
		camera().setParameters(params);
		int[] steps = { 5, 10, 12, 12, 7, 2, 0, 0 };
		for (int i = 0; i < steps.length; i++) {
			activity.onZoomButton(activity.findViewById(R.id.take_photo_bt));
			// Popup item 0 zooms in and item 1 zooms out.
			clickPopupItem(i < 4 ? 0 : 1);
			assertEquals(steps[i], camera().getParameters().getZoom());
		}
		assertEquals("Minimum to zoom out", ShadowToast.getTextOfLatestToast());
		// Only two toasts appear over the eight steps, the last one about the minimum.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void rotatePreviewSetsTheDisplayOrientation() {
		start();
		openCamera(0);
		clickView(R.id.rotate_bt);
		assertEquals(4, popup().getChildCount());
		clickPopupItem(3);
		// Item 3 of the four orientation choices sets 270 degrees without stopping the preview.
		assertEquals(270, shadowOf(camera()).getDisplayOrientation());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void switchCameraMirrorsTheNextPhotoFromTheFrontCamera() {
		start();
		openCamera(5);
		Camera back = camera();
		clickView(R.id.switch_camera_bt);
		assertEquals(1, activity.cameraPreview.openningCamera);
		assertTrue(shadowOf(back).isReleased());
		assertTrue(shadowOf(camera()).isPreviewing());
		// The hardware camera key takes the picture, just as the on-screen button does.
		activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		idle();
		Bitmap photo = tileBitmap(5);
		assertEquals(180, photo.getWidth());
		// From the front camera, green ends on top and blue below, the reverse of the back
		// camera's result.
		assertTrue(share(photo, Color.GREEN, 0, 0, 180, 60) > 0.9f);
		assertTrue(share(photo, Color.BLUE, 0, 60, 180, 120) > 0.9f);
	}

	@Test
	public void switchCameraIsDisabledWithOneCamera() {
		// Drops the two cameras added in device so that only one exists.
		ShadowCamera.clearCameraInfo();
		Start.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		start();
		assertFalse(activity.findViewById(R.id.switch_camera_bt).isEnabled());
	}

	@Test
	public void backLeavesTheCameraViewThenTheApp() {
		start();
		openCamera(0);
		// The first back press leaves the camera view for the grid and stops the preview; the
		// second finishes the activity.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.grid).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.take_photo).getVisibility());
		assertFalse(shadowOf(camera()).isPreviewing());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void resetAsksThenRebuildsEveryTile() {
		start();
		tileAction(4, 1);
		activity.onDelete(null);
		AlertDialog ask = dialog();
		assertEquals("Are your sure to reset all image?", message(ask));
		button(ask, AlertDialog.BUTTON_NEGATIVE);
		// Negative keeps the turned tile (120 wide); positive rebuilds every tile at 80 wide.
		assertEquals(120, tileBitmap(4).getWidth());
		activity.onDelete(null);
		button(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(80, tileBitmap(4).getWidth());
	}

	TableRow chooserRow() {
		activity.onOpenChooser(null);
		idle();
		// The first row of the symbol chooser's table, which holds three symbols.
		return (TableRow) ((TableLayout) dialog().findViewById(R.id.choose_symbol_main)).getChildAt(0);
	}

	@Test
	public void chooserSwitchesToAnotherSymbol() {
		start();
		TableRow row = chooserRow();
		assertEquals(3, row.getChildCount());
		// Tapping the symbol in use leaves the dialog open and the tiles unchanged; the star
		// closes it, is saved and rebuilds the tiles.
		row.getChildAt(0).performClick();
		assertTrue(dialog().isShowing());
		assertTrue(share(tileBitmap(5), Color.RED, 0, 0, 80, 120) > 0.9f);
		row.getChildAt(1).performClick();
		idle();
		assertFalse(dialog().isShowing());
		assertEquals("star", prefs().getString("BODY_SYMBOL", null));
		assertTrue(share(tileBitmap(5), Color.YELLOW, 60, 90, 80, 117) > 0.9f);
	}

	/** Opens the character dialog and types the character and its size into it. */
	Dialog characterDialog(String character, String size) {
		chooserRow();
		// The chooser's positive button leads on to the character dialog.
		button(dialog(), AlertDialog.BUTTON_POSITIVE);
		Dialog chars = ShadowDialog.getLatestDialog();
		assertNotNull(chars.findViewById(R.id.character_symbol_chooser));
		((EditText) chars.findViewById(R.id.character_symbol_chooser)).setText(character);
		((EditText) chars.findViewById(R.id.character_symbol_size_chooser)).setText(size);
		return chars;
	}

	@Test
	public void characterSymbolPreviewsAndCreatesTiles() {
		start();
		Dialog chars = characterDialog("B", "20");
		chars.findViewById(R.id.character_symbol_preview_bt).performClick();
		ImageView preview = chars.findViewById(R.id.character_symbol_preview);
		assertEquals(80, shown(preview).getWidth());
		button((AlertDialog) chars, AlertDialog.BUTTON_POSITIVE);
		assertEquals("character", prefs().getString("BODY_SYMBOL", null));
		assertEquals("B", prefs().getString("CHARACTER", null));
		assertEquals(20, prefs().getInt("CHARACTER_SIZE", 0));
		// Tile 5 loses all its red and gets some green, so the tiles were made from the character,
		// not the heart.
		assertEquals(0f, share(tileBitmap(5), Color.RED, 0, 0, 80, 117), 0f);
		assertTrue(share(tileBitmap(5), Color.GREEN, 0, 0, 80, 117) > 0.05f);
	}

	@Test
	public void characterSymbolWithAnEmptyFieldKeepsTheTiles() {
		start();
		Dialog chars = characterDialog("B", "");
		button((AlertDialog) chars, AlertDialog.BUTTON_POSITIVE);
		// With the size left empty, nothing is saved and the heart tiles stay.
		assertNull(prefs().getString("BODY_SYMBOL", null));
		assertTrue(share(tileBitmap(5), Color.RED, 0, 0, 80, 120) > 0.9f);
	}

	@Test
	public void characterSizeThatIsNoNumberCreatesAtThePreviewSize() {
		start();
		Dialog chars = characterDialog("B", "99999999999");
		// 99999999999 is beyond the int range (2147483647); the character is still saved, with
		// size 90.
		button((AlertDialog) chars, AlertDialog.BUTTON_POSITIVE);
		assertEquals("B", prefs().getString("CHARACTER", null));
		assertEquals(90, prefs().getInt("CHARACTER_SIZE", 0));
	}

	/** Waits for the media scan of a saved picture, then returns the viewer that it opened. */
	Intent viewerAfterScan() throws InterruptedException {
		// The scan answers on another thread, so this polls up to 100 times at 50 ms, about 5
		// seconds, before running the posted work. It gives null if no activity was started.
		for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++)
			Thread.sleep(50);
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void combineSavesSharesAndOpensThePicture() throws Exception {
		// Registers MediaStoreProvider under the authority media.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		start();
		activity.onCombinePhoto(null);
		AlertDialog combined = dialog();
		Bitmap picture = shown((ImageView) shadowOf(combined).getView());
		assertEquals(320, picture.getWidth());
		// The combined picture is the symbol's full 320-pixel width, with red around its middle.
		assertTrue(share(picture, Color.RED, 140, 220, 180, 260) > 0.9f);

		button(combined, AlertDialog.BUTTON_POSITIVE);
		File[] saved = new File(Environment.getExternalStorageDirectory(), "bodysymbol").listFiles();
		assertEquals(1, saved.length);
		assertEquals("Image saved at: " + saved[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertEquals(320, BitmapFactory.decodeFile(saved[0].getAbsolutePath()).getWidth());
		assertEquals(Uri.parse("content://media/external/images/" + saved[0].getName()), viewerAfterScan().getData());
		// The progress dialog shown while the scan runs is gone once the viewer opens.
		assertFalse(activity.progress.isShowing());

		activity.onCombinePhoto(null);
		button(dialog(), AlertDialog.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The neutral button shares through a chooser whose inner ACTION_SEND intent carries a
		// file Uri.
		assertEquals("file", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
	}

	@Test
	public void galleryOffersToSaveThenOpensASavedPicture() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		start();
		activity.onGallery(null);
		AlertDialog notSaved = dialog();
		// With no saved picture yet, the gallery first offers to save, and yes leads into the
		// combine dialog.
		assertEquals("You had not saved any complete photo yet! Save now?", message(notSaved));
		button(notSaved, AlertDialog.BUTTON_POSITIVE);
		AlertDialog combined = dialog();
		assertTrue(shadowOf(combined).getView() instanceof ImageView);
		button(combined, AlertDialog.BUTTON_POSITIVE);
		viewerAfterScan();

		activity.onGallery(null);
		// With a picture saved, the gallery shows progress until the scan gives a content Uri for
		// the viewer.
		assertTrue(activity.progress.isShowing());
		assertEquals("content", viewerAfterScan().getData().getScheme());
		assertFalse(activity.progress.isShowing());
	}

	@Test
	public void optionsMenuOpensLinksAndAbout() {
		start();
		// A PopupMenu is built only to get an empty Menu to inflate into.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.change_res)).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		shadowOf(activity).clickMenuItem(R.id.menu_others);
		assertEquals("market://search?q=publisher.example", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.menu_top_app);
		assertEquals("http", shadowOf(activity).getNextStartedActivity().getData().getScheme());
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		idle();
		TextView version = dialog().findViewById(R.id.about_version);
		assertEquals("Version 1.0", version.getText().toString());
	}

	@Test
	public void bannerFillsTheSlotAndDestroyFreesTheViews() {
		start();
		ViewGroup adv = activity.findViewById(R.id.adv);
		// The ad slot holds the AdView banner view.
		assertTrue(adv.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
		openCamera(0);
		Camera camera = camera();
		controller.pause().resume().pause().stop().destroy();
		// After destroy, the root view is emptied, symbolBitmap is dropped and the camera is
		// released through Preview.onDetachedFromWindow.
		assertEquals(0, ((ViewGroup) activity.findViewById(R.id.main_root_view)).getChildCount());
		assertNull(activity.symbolBitmap);
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void unitHelpersRoundToTheNearestUnit() {
		Context context = RuntimeEnvironment.getApplication();
		// At hdpi the density is 1.5: 10 dp is 15 px, 15 px is 10 dp, and 16 px is 10.67 dp, which
		// rounds to 11.
		assertEquals(15, HomeActivity.convertDPtoPX(10, context));
		assertEquals(10, HomeActivity.convertPXtoDP(15, context));
		assertEquals(11, HomeActivity.convertPXtoDP(16, context));
	}
}
