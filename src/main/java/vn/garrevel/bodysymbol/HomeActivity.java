/*
 * Lets the user build a picture shaped like a symbol out of a grid of camera photos. A symbol
 * bitmap is loaded from assets or drawn from a typed character, cut into an N by N grid of tiles
 * stored as files in a working folder, and shown as buttons; tapping a tile opens a menu to
 * photograph, rotate or flip it. Taking a photo overlays that tile's slice of the symbol on the
 * camera preview, and the JPEG callback scales, rotates and writes the shot back to the tile's
 * file. The preview dialog reassembles all tile files into one bitmap, which can be saved to a
 * gallery folder or shared. The symbol bitmap, grid side and selected index are shared across all
 * of these, with symbol and grid side persisted in preferences; updateSymbolBitmap must run before
 * onResetPerform or loadAllImgViews, which read the bitmap's size.
 */
package vn.garrevel.bodysymbol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickAction.OnActionItemClickListener;

/**
 * Acts as its own listener for the grid-size menu; the zoom, rotate, tile and self-timer menus use
 * anonymous listeners built in onCreate.
 */
public class HomeActivity extends Activity implements OnActionItemClickListener {

	/**
	 * When set to the device-specific build value, onCreate hides the rotate button and the
	 * options menu hides its first two items.
	 */
	public int build_for_device = BUILD_FOR_ALL;

	/**
	 * Action ids of the grid-size menu; each equals the grid side minus 3, which onItemClick
	 * relies on to skip re-selecting the current size.
	 */
	final public static int RES_4x4 = 1;
	final public static int RES_5x5 = 2;
	final public static int RES_6x6 = 3;

	/**
	 * Ids passed to showDialog and handled in onCreateDialog; the activity keeps each created
	 * dialog under its id until removeDialog is called.
	 */
	final public static int SHOW_CHOOSER_DIALOG = 1;
	final public static int SHOW_PREVIEW_DIALOG = 2;
	final public static int SHOW_ABOUT_DIALOG = 3;
	final public static int SHOW_CHOOSE_CHARACTER = 4;
	final public static int SHOW_NOT_SAVED = 5;
	final public static int SHOW_HD_VERSION = 99;

	final public static int BUILD_FOR_ALL = 0;
	final public static int BUILD_FOR_SAMSUNG = 1;

	/**
	 * Grid index of the tile last tapped, set by each tile's click listener and read by the tile
	 * menu and the photo callback; -1 until a tile is tapped.
	 */
	int currentIndex = -1;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it,
	 * such as the self-timer task, run on the UI thread.
	 */
	Handler handle = new Handler();

	/**
	 * Value of BODY_SYMBOL that selects a symbol drawn from CHARACTER_SYMBOL instead of an asset
	 * image.
	 */
	public static String BODY_SYMBOL_FROM_CHARACTER = "character";

	/**
	 * Holds one file per tile, named by its row-major grid index plus .png, inside a dot-prefixed
	 * folder on external storage.
	 */
	private static final String WORKING_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ "/.bodysymbol/tmp/";

	/**
	 * The current symbol, cut into tiles by onResetPerform; its width-to-height ratio also sets
	 * the tile, camera preview and capture sizes throughout.
	 */
	public Bitmap symbolBitmap;
	/**
	 * Persisted in preferences under CHARACTER, CHARACTER_SIZE and BODY_SYMBOL; being static,
	 * every instance of the activity shares them.
	 */
	static String CHARACTER_SYMBOL = "A";
	static int CHARACTER_SYMBOL_SIZE = 50;
	static String BODY_SYMBOL = "heart";

	/**
	 * Grid side, 4, 5 or 6; the grid holds its square of tiles. Persisted under RES.
	 */
	public static int current_resolution = 4;

	DisplayMetrics metrics;

	ScrollView grid;
	TableLayout mainGridTableFrame;
	Preview cameraPreview;
	ProgressDialog progress;

	ImageButton imgView[];
	ImageView symbolItem;
	RelativeLayout takePhotoLayout;

	QuickAction changeResQuickAction, zoomQuickAction, rotateQuickAction, clickItemQuickAction, selfTimerQuickAction;
	SharedPreferences prefs;
	Typeface font;
	LinearLayout adLayout;
	String versionNumber = "";
	int noticed;

	static final String TAG = HomeActivity.class.getName();

	/**
	 * Rotation in degrees applied to front-camera captures in place of the value computed from the
	 * sensor orientation.
	 */
	public int previewRotateDegree = 90;
	/**
	 * Passed as the tile menu's second constructor argument; onCreate sets it to 0 on one device
	 * it locks to landscape.
	 */
	int clickItemActionOrientation = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Lock device orientation for Samsung GT-S5360
		if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.MODEL.equalsIgnoreCase("GT-S5360")) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			clickItemActionOrientation = 0;
		}

		setContentView(R.layout.main);
		loadBannerAd();

		grid = (ScrollView) this.findViewById(R.id.grid);
		mainGridTableFrame = (TableLayout) this.findViewById(R.id.main_symbol_frame);
		takePhotoLayout = (RelativeLayout) this.findViewById(R.id.take_photo);
		symbolItem = (ImageView) this.findViewById(R.id.symbol);

		metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		prefs = getPreferences(MODE_PRIVATE);

		// The version name prefixes the HD-notice preference key, so the notice count starts over
		// for each new versionName; if lookup fails the prefix stays empty.
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionNumber = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		noticed = prefs.getInt(versionNumber + "noticed_hd_version", 0);

		boolean hdinstalled = false;

		// getApplicationInfo throws NameNotFoundException when the package is absent, which leaves
		// hdinstalled false.
		try {
			this.getPackageManager().getApplicationInfo("vn.garrevel.bodysymbol.hd", 0);
			Log.i(HomeActivity.class.getName(), "HD version already install");
			hdinstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			// HD version not installed
		}

		// Shown at most three times per version name: noticed counts each creation of the notice
		// dialog, and its Yes and No, thanks buttons store 999 and 1000, both past the limit.
		if (!hdinstalled && noticed < 3) {
			// If width * height < 640 * 600 and heap size smaller than
			// 36MB->Lowquality
			long screenSize = metrics.widthPixels * metrics.heightPixels;
			// 384000 is 640 times 600; e.g. a 480x800 screen gives exactly 384000 and qualifies if
			// the heap limit is at least 36000000 bytes.
			if (screenSize >= 384000 && Runtime.getRuntime().maxMemory() >= 36000000) {
				showDialog(SHOW_HD_VERSION);
			}
		}

		// Restore the last symbol, character, character size and grid side; the defaults apply on
		// first run.
		BODY_SYMBOL = prefs.getString("BODY_SYMBOL", "heart");
		CHARACTER_SYMBOL = prefs.getString("CHARACTER", "A");
		CHARACTER_SYMBOL_SIZE = prefs.getInt("CHARACTER_SIZE", 50);
		current_resolution = prefs.getInt("RES", 4);

		// Used by createSymbolFromChar, so it has to be loaded before updateSymbolBitmap below
		// draws a character symbol.
		font = Typeface.createFromAsset(getAssets(), "lanenar.ttf");

		// Must run before onResetPerform and loadAllImgViews, which both read symbolBitmap's size.
		updateSymbolBitmap(BODY_SYMBOL);
		File rootDir = new File(WORKING_DIR);

		// A newly made working folder is filled with tiles at once; if the folder can't be made,
		// the alert closes the activity when dismissed.
		if (!rootDir.exists()) {
			if (rootDir.mkdirs()) {
				onResetPerform(BODY_SYMBOL);
			} else {
				showAlert("Error", "SD Card is full or does not exists!", true);
			}
		} else {
			// Fewer than 16 entries, the tile count of a 4x4 grid, makes every tile be cut again
			// from the symbol.
			String tmpFiles[] = rootDir.list();
			if (tmpFiles.length < 16)
				onResetPerform(BODY_SYMBOL);
		}

		// Create Popup Action
		ActionItem res4x4Item = new ActionItem(RES_4x4, "", getResources().getDrawable(R.drawable.ic4x4));
		ActionItem res5x5Item = new ActionItem(RES_5x5, "", getResources().getDrawable(R.drawable.ic5x5));
		ActionItem res6x6Item = new ActionItem(RES_6x6, "", getResources().getDrawable(R.drawable.ic6x6));

		// Set Default icon current resolution
		switch (current_resolution) {
		case 4:
			((ImageButton) findViewById(R.id.change_res)).setImageResource(R.drawable.ic4x4);
			break;
		case 5:
			((ImageButton) findViewById(R.id.change_res)).setImageResource(R.drawable.ic5x5);
			break;
		case 6:
			((ImageButton) findViewById(R.id.change_res)).setImageResource(R.drawable.ic6x6);
			break;
		}

		// Grid-size menu; its item ids are the RES_ constants and clicks go to this activity's
		// onItemClick.
		changeResQuickAction = new QuickAction(this, 1);
		changeResQuickAction.addActionItem(res4x4Item);
		changeResQuickAction.addActionItem(res5x5Item);
		changeResQuickAction.addActionItem(res6x6Item);
		changeResQuickAction.setOnActionItemClickListener(this);

		// Zoom menu: id 1 zooms in and id 2 zooms out, each by a step of 5 through onZoom.
		ActionItem zoomInItem = new ActionItem(1, "", getResources().getDrawable(R.drawable.ic_menu_zoom_in));
		ActionItem zoomOutItem = new ActionItem(2, "", getResources().getDrawable(R.drawable.ic_menu_zoom_out));

		zoomQuickAction = new QuickAction(this, 1);
		zoomQuickAction.addActionItem(zoomInItem);
		zoomQuickAction.addActionItem(zoomOutItem);
		zoomQuickAction.setOnActionItemClickListener(new OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
				case 1:
					onZoom(true);
					break;
				case 2:
					onZoom(false);
					break;
				}
			}
		});

		// Preview rotation menu: ids 1 to 4 give (id - 1) * 90, so 0, 90, 180 or 270 degrees.
		ActionItem r0Item = new ActionItem(1, "", getResources().getDrawable(R.drawable.ic0));
		ActionItem r90Item = new ActionItem(2, "", getResources().getDrawable(R.drawable.ic90));
		ActionItem r180Item = new ActionItem(3, "", getResources().getDrawable(R.drawable.ic180));
		ActionItem r270Item = new ActionItem(4, "", getResources().getDrawable(R.drawable.ic270));

		rotateQuickAction = new QuickAction(this, 1);
		rotateQuickAction.addActionItem(r0Item);
		rotateQuickAction.addActionItem(r90Item);
		rotateQuickAction.addActionItem(r180Item);
		rotateQuickAction.addActionItem(r270Item);
		rotateQuickAction.setOnActionItemClickListener(new OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Ignored until a tile's camera view has created the preview. The display
				// orientation is changed with the preview stopped, then the preview restarts.
				if (cameraPreview != null) {
					cameraPreview.camera.stopPreview();
					int displayOrientation = (actionId - 1) * 90;
					cameraPreview.camera.setDisplayOrientation(displayOrientation);
					cameraPreview.camera.startPreview();
				}
			}
		});

		// Tile menu; every action works on currentIndex, which the tile's click listener sets just
		// before showing it.
		clickItemQuickAction = new QuickAction(this, clickItemActionOrientation);
		ActionItem takePhotoItem = new ActionItem(1, "Take photo", getResources().getDrawable(
				R.drawable.ic_menu_camera));
		ActionItem rotate90Item = new ActionItem(2, "Rotate right", getResources().getDrawable(
				R.drawable.ic_menu_rotate));
		ActionItem rotateN90Item = new ActionItem(3, "Rotate left", getResources().getDrawable(
				R.drawable.ic_menu_rotate_left));
		ActionItem mirrorItem = new ActionItem(4, "Mirror", getResources().getDrawable(R.drawable.mirror));
		ActionItem flipItem = new ActionItem(5, "Flip", getResources().getDrawable(R.drawable.flip));

		clickItemQuickAction.addActionItem(takePhotoItem);
		clickItemQuickAction.addActionItem(rotate90Item);
		clickItemQuickAction.addActionItem(rotateN90Item);
		clickItemQuickAction.addActionItem(mirrorItem);
		clickItemQuickAction.addActionItem(flipItem);
		clickItemQuickAction.setOnActionItemClickListener(new OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				switch (actionId) {
				case 1:
					performClick(currentIndex);
					break;
				case 2:
					// Rotate right is 90 degrees and rotate left is 270, which is the same turn as
					// minus 90.
					rotateItem(currentIndex, 90);
					break;
				case 3:
					rotateItem(currentIndex, 270);
					break;
				case 4:
					// true negates x for the Mirror item, false negates y for Flip.
					flipItem(currentIndex, true);
					break;
				case 5:
					flipItem(currentIndex, false);
					break;

				default:
					break;
				}

			}
		});

		// Self-timer menu with ids 1 to 4, one per delay.
		selfTimerQuickAction = new QuickAction(this, 1);
		ActionItem w5second = new ActionItem(1, "5 seconds", getResources().getDrawable(R.drawable.ic_audio_alarm));
		ActionItem w10second = new ActionItem(2, "10 seconds", getResources().getDrawable(R.drawable.ic_audio_alarm));
		ActionItem w15second = new ActionItem(3, "15 seconds", getResources().getDrawable(R.drawable.ic_audio_alarm));
		ActionItem w20second = new ActionItem(4, "20 seconds", getResources().getDrawable(R.drawable.ic_audio_alarm));

		selfTimerQuickAction.addActionItem(w5second);
		selfTimerQuickAction.addActionItem(w10second);
		selfTimerQuickAction.addActionItem(w15second);
		selfTimerQuickAction.addActionItem(w20second);
		selfTimerQuickAction.setOnActionItemClickListener(new OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Id times 5000 ms, e.g. id 3 waits 15000 ms. The shutter button stays disabled
				// until onTakePhoto re-enables it in its finally block.
				int delay = actionId * 5000;
				findViewById(R.id.take_photo_bt).setEnabled(false);
				// The task is posted as a plain Runnable, so no thread is started; it runs on the
				// thread that owns handle.
				handle.postDelayed(new SelfTimeTask(), delay);
			}
		});

		// Load all views
		loadAllImgViews();

		// Short-circuit order matters: getNumberOfCameras is only called on API 9 or later. One
		// camera, or an older platform, leaves the switch button disabled.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || Camera.getNumberOfCameras() <= 1) {
			findViewById(R.id.switch_camera_bt).setEnabled(false);
		}

		if (build_for_device == BUILD_FOR_SAMSUNG) {
			findViewById(R.id.rotate_bt).setVisibility(View.GONE);
		}
	}

	/**
	 * Posted to handle, which calls run directly; runOnUiThread then executes onTakePhoto at once
	 * when already on the UI thread, or queues it otherwise.
	 */
	private class SelfTimeTask extends Thread {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					onTakePhoto(null);
				}
			});
		}
	}

	/**
	 * Crops the tapped tile's slice from the symbol and shows it as an overlay on the camera view.
	 * Position comes from currentIndex: column is index mod grid side and row the quotient, e.g.
	 * index 6 on a 4x4 grid is column 2, row 1. Any failure, such as a slice reaching past the
	 * bitmap's edge, is logged and leaves the camera view closed.
	 */
	private void performClick(int index) {
		try {
			int xItemSize = metrics.widthPixels / current_resolution;
			// Slice width is the screen width over the grid side and height follows the symbol's
			// ratio, e.g. a 480 px screen on grid 4 gives 120 wide, and a 480x720 symbol then
			// gives 180 high.
			int yItemSize = (int) ((float) xItemSize * symbolBitmap.getHeight() / symbolBitmap.getWidth());

			int x = currentIndex % current_resolution;
			int y = (currentIndex - x) / current_resolution;

			Bitmap mask = Bitmap.createBitmap(symbolBitmap, x * xItemSize, y * yItemSize, xItemSize, yItemSize);
			symbolItem.setImageBitmap(mask);
			prepareToTakePhoto();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shutter and raw callbacks only log; the photo itself is handled in jpegCallback.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			Log.d(HomeActivity.class.getName(), "onShutter'd");
		}
	};
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d(HomeActivity.class.getName(), "onPictureTaken - raw");
		}
	};

	/**
	 * Receives the captured JPEG, shrinks it to a 120 px wide tile with the symbol's ratio,
	 * rotates it to match the display, mirroring front-camera shots, writes it over the current
	 * tile's file, returns to the grid and shows the new tile. Errors are logged and skip the
	 * rest, leaving the camera view open.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				Log.d(HomeActivity.class.getName(), "Start saving photo");
				cameraPreview.previewing = false;
				File file = new File(WORKING_DIR);
				if (!file.exists())
					file.mkdirs();
				
				Log.d(HomeActivity.class.getName(), "decode photo");

				// Decodes the full-size capture; scaling to 120 px wide right after keeps the
				// rotated copy small.
				Bitmap tmpBm = BitmapFactory.decodeByteArray(data, 0, data.length);
				
				// e.g. a 480x720 symbol gives a 120x180 tile.
				int xsize = 120;
				int ysize = (int) ((float) xsize * symbolBitmap.getHeight() / symbolBitmap.getWidth());

				Log.d(HomeActivity.class.getName(), "create bitmap");
				Bitmap fbitmap = Bitmap.createScaledBitmap(tmpBm, xsize, ysize, true);

				Matrix matrix = new Matrix();
				Log.d(HomeActivity.class.getName(), "Rotate photo");
				// Before API 9 no camera info is available, so a fixed 90 degree turn is used.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
					matrix.setRotate(90f);
				} else {
					android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
					android.hardware.Camera.getCameraInfo(cameraPreview.openningCamera, info);

					int degrees = 0;
					// Maps the display's rotation constant to degrees for the back-camera formula
					// below.
					int rotation = getWindowManager().getDefaultDisplay().getRotation();
					switch (rotation) {
					case Surface.ROTATION_0:
						degrees = 0;
						break;
					case Surface.ROTATION_90:
						degrees = 90;
						break;
					case Surface.ROTATION_180:
						degrees = 180;
						break;
					case Surface.ROTATION_270:
						degrees = 270;
						break;
					}

					int result;
					// Front-camera shots are mirrored left to right first, then turned by
					// previewRotateDegree; postConcat and postRotate apply in that order.
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						Log.i(HomeActivity.class.getName(), "Build.MANUFACTURER:" + Build.MANUFACTURER);
						result = previewRotateDegree;

						float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
						Matrix mirrorMatrix = new Matrix();
						mirrorMatrix.setValues(mirrorY);

						matrix.postConcat(mirrorMatrix);

					} else {
						// Sensor orientation minus display rotation, kept in 0 to 359: e.g. a
						// sensor at 90 with the display at 270 gives (90 - 270 + 360) % 360 = 180.
						result = (info.orientation - degrees + 360) % 360;
					}

					matrix.postRotate(result);
				}

				Log.d(HomeActivity.class.getName(), "Recreate photo");
				// Create a new bitmap rotated by the matrix's
				// configurations.
				Bitmap bitmap = Bitmap.createBitmap(fbitmap, 0, 0, fbitmap.getWidth(), fbitmap.getHeight(), matrix, true);

				Log.d(HomeActivity.class.getName(), "make photo file");
				// Overwrites this tile's file with JPEG data at quality 100 under the tile's .png
				// name; BitmapFactory reads files by their content, so decoding still works.
				FileOutputStream outStream = new FileOutputStream(WORKING_DIR + currentIndex + ".png");

				Log.d(HomeActivity.class.getName(), "saving photo file");
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				outStream.flush();
				outStream.close();

				Log.d(HomeActivity.class.getName(), "onPictureTaken - wrote bytes: " + data.length);
				backFromTakePhoto();

				// The grid button gets a copy scaled to the grid's tile size rather than the 120
				// px file size.
				int xItemSize = metrics.widthPixels / current_resolution;
				int yItemSize = (int) ((float) xItemSize * symbolBitmap.getHeight() / symbolBitmap.getWidth());

				Bitmap show = Bitmap.createScaledBitmap(bitmap, xItemSize, yItemSize, false);
				imgView[currentIndex].setImageBitmap(show);
				
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d(HomeActivity.class.getName(), "onPictureTaken - jpeg");
		}
	};

	/**
	 * Takes a photo with the open preview's camera; called by the shutter button, the camera key
	 * and the self-timer. The preview callback is cleared during takePicture and restored after
	 * it. Any failure is logged only.
	 */
	public void onTakePhoto(View v) {
		try {

			Log.d(HomeActivity.class.getName(), "onTakePhoto");

			cameraPreview.camera.setPreviewCallback(null);
			System.gc();
			cameraPreview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
			cameraPreview.camera.setPreviewCallback(cameraPreview.previewCallback);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// This also re-enables the button the self-timer disabled, whether the capture was
			// started by the timer or not. A capture that fails, such as a timer firing after
			// back stopped the preview, re-enables it too.
			findViewById(R.id.take_photo_bt).setEnabled(true);
		}
	}

	/**
	 * Button handler: asks for confirmation, then cuts every tile again from the current symbol.
	 */
	public void onDelete(View v) {
		resetAllImage(BODY_SYMBOL);
	}

	/**
	 * Confirmation dialog; Yes reloads the symbol bitmap for sbm before cutting new tiles, so tile
	 * sizes follow the fresh bitmap.
	 */
	private void resetAllImage(final String sbm) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateSymbolBitmap(sbm);
				onResetPerform(sbm);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setMessage("Are your sure to reset all image?");
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Deletes every file in the working folder, then writes one PNG per grid cell cut from
	 * symbolBitmap and rebuilds the grid buttons. File i * side + j holds row i, column j,
	 * matching the row-major order of loadAllImgViews. Slice size is the bitmap size over the
	 * side, e.g. 720x1080 on 6x6 gives 120x180; integer division drops any remainder at the right
	 * and bottom edges. A failure is logged and stops the loop.
	 */
	private void onResetPerform(String sbm) {

		BODY_SYMBOL = sbm;

		// Remove all temporary item
		File root = new File(WORKING_DIR);
		// Lists again after each delete and removes the first entry until none remain.
		while (root.listFiles().length > 0) {
			root.listFiles()[0].delete();
		}

		try {

			int xItemSize = symbolBitmap.getWidth() / current_resolution;
			int yItemSize = symbolBitmap.getHeight() / current_resolution;

			for (int i = 0; i < current_resolution; i++) {
				for (int j = 0; j < current_resolution; j++) {
					OutputStream out = new FileOutputStream(WORKING_DIR + (current_resolution * i + j) + ".png");
					Bitmap item = Bitmap.createBitmap(symbolBitmap, xItemSize * j, yItemSize * i, xItemSize,
							yItemSize);
					item.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.flush();
					out.close();
				}
			}
			loadAllImgViews();

		} catch (Exception e) {
			Log.i(HomeActivity.class.getName(), e.getMessage(), e);
		}
	}

	/**
	 * Opens the symbol chooser, which the activity builds on first use and then reuses.
	 */
	public void onOpenChooser(View v) {
		showDialog(SHOW_CHOOSER_DIALOG);
	}

	/**
	 * Opens the combined-photo preview; every button removes rather than dismisses it, so each
	 * opening rebuilds it from the current tile files.
	 */
	public void onCombinePhoto(View v) {
		showDialog(SHOW_PREVIEW_DIALOG);
	}

	/**
	 * Draws all tiles into one bitmap the size of symbolBitmap, row by row, each scaled to the
	 * grid's screen tile size; a null piece, such as a missing tile file, is drawn as the
	 * background image. Pieces are indexed side * row + column.
	 */
	public Bitmap combineImages(Bitmap[] piece) {
		Bitmap cs;

		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		// Symbols wider than 600 px use RGB_565, two bytes per pixel instead of four; e.g.
		// 720x1080 takes about 1.5 MB instead of 3.1 MB.
		if (symbolBitmap.getWidth() > 600)
			config = Bitmap.Config.RGB_565;

		cs = Bitmap.createBitmap(symbolBitmap.getWidth(), symbolBitmap.getHeight(), config);

		Canvas comboImage = new Canvas(cs);

		int xItemSize = metrics.widthPixels / current_resolution;
		int yItemSize = (int) ((float) xItemSize * symbolBitmap.getHeight() / symbolBitmap.getWidth());

		for (int i = 0; i < current_resolution; i++) {
			for (int j = 0; j < current_resolution; j++) {
				Bitmap beforeScale = piece[current_resolution * i + j];
				if (beforeScale == null)
					beforeScale = BitmapFactory.decodeResource(getResources(), R.drawable.background);
				Bitmap tmp = Bitmap.createScaledBitmap(beforeScale, xItemSize, yItemSize, false);
				comboImage.drawBitmap(tmp, j * xItemSize, i * yItemSize, null);
			}
		}
		return cs;
	}

	/**
	 * Builds the dialog for an id on its first showDialog; the activity then reuses it until
	 * removeDialog drops it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case SHOW_CHOOSER_DIALOG:
			Context mContext = getApplicationContext();
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.choose_symbol, (ViewGroup) findViewById(R.id.choose_symbol_root));

			TableLayout main = (TableLayout) layout.findViewById(R.id.choose_symbol_main);

			// row starts null; the first item always creates one because 0 mod any column count is
			// 0.
			TableRow row = null;

			String st_chooser_symbols[] = getResources().getStringArray(R.array.chooser_symbol_string);
			AssetManager assetManager = getAssets();

			// Starts at 3 columns; the count may grow while items load, and later items are
			// grouped by the updated count.
			int numOfCols = 3;
			for (int i = 0; i < st_chooser_symbols.length; i++) {
				if (i % numOfCols == 0) {
					row = new TableRow(mContext);
					main.addView(row);
				}

				final String sbm = st_chooser_symbols[i];

				try {

					BitmapFactory.Options opts = new BitmapFactory.Options();
					// Decodes at a quarter of the width and height, e.g. a 480x720 asset becomes
					// 120x180.
					opts.inSampleSize = 4;

					String filename = "symbol/mdpi/" + sbm + ".png";
					// Screens wider than 320 px read the larger hdpi assets, the same rule as
					// updateSymbolBitmap.
					if (metrics.widthPixels > 320)
						filename = "symbol/hdpi/" + sbm + ".png";

					BufferedInputStream buf = new BufferedInputStream(assetManager.open(filename));

					Bitmap tmp_preview = BitmapFactory.decodeStream(buf, null, opts);

					// Scale small image to alert preview
					int tmp_preview_width = tmp_preview.getWidth();
					// Widest allowed preview is the screen width over the column count plus one,
					// e.g. 480 / 4 = 120; wider previews are scaled down keeping their ratio.
					int maxPreviewW = (int) ((float) metrics.widthPixels / (numOfCols + 1));
					if (tmp_preview_width > maxPreviewW) {
						int x = maxPreviewW;
						int y = (int) ((float) tmp_preview.getHeight() * x / tmp_preview.getWidth());
						tmp_preview = Bitmap.createScaledBitmap(tmp_preview, x, y, false);
					} else
					// Check if add one more col to view
					if (metrics.widthPixels / tmp_preview_width > numOfCols + 1) {
						// A narrow preview lets one more column fit: e.g. an 80 px preview on a
						// 480 px screen gives 480 / 80 = 6, more than 3 + 1, so columns rise to 4.
						numOfCols++;
					}

					ImageButton imgButon = new ImageButton(mContext);
					imgButon.setPadding(5, 5, 5, 5);
					imgButon.setImageBitmap(tmp_preview);
					row.addView(imgButon);

					buf.close();

					imgButon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Choosing the symbol already in use does nothing and leaves the
							// dialog open; otherwise the choice is saved, the bitmap reloaded and
							// all tiles cut again.
							if (!sbm.equalsIgnoreCase(BODY_SYMBOL)) {
								BODY_SYMBOL = sbm;

								Editor edit = prefs.edit();
								edit.putString("BODY_SYMBOL", BODY_SYMBOL);
								edit.commit();

								updateSymbolBitmap(sbm);
								onResetPerform(sbm);
								dismissDialog(SHOW_CHOOSER_DIALOG);
							}
						}
					});
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose symbol");
			builder.setView(layout);
			// Switches to the character dialog; the chooser is only dismissed, so it stays kept
			// for reuse.
			builder.setPositiveButton("From character", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDialog(SHOW_CHOOSE_CHARACTER);
					dismissDialog(SHOW_CHOOSER_DIALOG);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(SHOW_CHOOSER_DIALOG);
				}
			});
			return builder.create();

		case SHOW_PREVIEW_DIALOG:

			// Reads every tile file for the current grid; a missing file decodes to null and is
			// drawn as the background by combineImages.
			Bitmap[] cs = new Bitmap[current_resolution * current_resolution];

			for (int i = 0; i < cs.length; i++) {
				cs[i] = BitmapFactory.decodeFile(WORKING_DIR + i + ".png");
			}

			// Captured by the Save and Share buttons below, which both write this same bitmap.
			final Bitmap out = combineImages(cs);

			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

			builder1.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveImage(out, false);
					removeDialog(SHOW_PREVIEW_DIALOG);
				}
			});

			builder1.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(SHOW_PREVIEW_DIALOG);
				}
			});

			builder1.setNeutralButton("Share", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveImage(out, true);
					removeDialog(SHOW_PREVIEW_DIALOG);
				}
			});

			ImageView resultImageView = new ImageView(this);
			resultImageView.setImageBitmap(out);

			builder1.setView(resultImageView);
			return builder1.create();
		case SHOW_ABOUT_DIALOG:
			try {
				AlertDialog.Builder about = new AlertDialog.Builder(this);
				about.setTitle("About");
				about.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				Context aboutContext = getApplicationContext();
				LayoutInflater aboutInflater = (LayoutInflater) aboutContext.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layoutAbout = aboutInflater.inflate(R.layout.about, (ViewGroup) findViewById(R.id.about_root));
				TextView version = (TextView) layoutAbout.findViewById(R.id.about_version);

				PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
				String versionNumber = pinfo.versionName;
				version.setText("Version " + versionNumber);

				about.setView(layoutAbout);

				return about.create();
			} catch (Exception e) {
				e.printStackTrace();
			}
		case SHOW_CHOOSE_CHARACTER:
			try {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("Chooser character symbol");

				Context fromCharContext = getApplicationContext();
				LayoutInflater charInflater = (LayoutInflater) fromCharContext.getSystemService(LAYOUT_INFLATER_SERVICE);
				View layoutChar = charInflater.inflate(R.layout.choose_character,
						(ViewGroup) findViewById(R.id.choose_character_root));

				final ImageView charPreview = (ImageView) layoutChar.findViewById(R.id.character_symbol_preview);
				final EditText charac = (EditText) layoutChar.findViewById(R.id.character_symbol_chooser);
				final EditText charsize = (EditText) layoutChar.findViewById(R.id.character_symbol_size_chooser);
				Button charPreviewButton = (Button) layoutChar.findViewById(R.id.character_symbol_preview_bt);
				charPreviewButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The preview needs both a size and a non-blank character; a size that
						// isn't a number falls back to 90.
						String stCharSize = charsize.getText().toString().trim();

						if (stCharSize.length() != 0) {

							String charSymbol = charac.getText().toString();

							if (charSymbol.trim().length() != 0) {

								int dcharsize = 90;
								try {
									dcharsize = Integer.parseInt(stCharSize);
								} catch (Exception e) {
								}
								Bitmap tmpBitmap = createSymbolFromChar(charSymbol, dcharsize);
								// The preview is squeezed to 80x120 whatever the symbol's ratio.
								charPreview.setImageBitmap(Bitmap.createScaledBitmap(tmpBitmap, 80, 120, false));
							}
						}
					}
				});

				b.setView(layoutChar);
				b.setPositiveButton("Create", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String stCharSize = charsize.getText().toString().trim();

						if (stCharSize.length() != 0) {

							String charSymbol = charac.getText().toString();

							if (charSymbol.trim().length() != 0) {

								CHARACTER_SYMBOL = charSymbol;
								// Marks the symbol as character-drawn, so updateSymbolBitmap draws
								// CHARACTER_SYMBOL instead of loading an asset.
								BODY_SYMBOL = BODY_SYMBOL_FROM_CHARACTER;
								// Like the preview, falls back to size 90 if the text is not a number.
								CHARACTER_SYMBOL_SIZE = 90;
								try {
									CHARACTER_SYMBOL_SIZE = Integer.parseInt(stCharSize);
								} catch (Exception e) {
								}

								Editor edit = prefs.edit();
								edit.putString("BODY_SYMBOL", BODY_SYMBOL);
								edit.putString("CHARACTER", CHARACTER_SYMBOL);
								edit.putInt("CHARACTER_SIZE", CHARACTER_SYMBOL_SIZE);
								edit.commit();
								updateSymbolBitmap(BODY_SYMBOL);
								onResetPerform(BODY_SYMBOL);

								dialog.dismiss();
							}
						}
					}
				});
				b.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				// Not cancelable, so only the Create and Cancel buttons close it.
				b.setCancelable(false);
				return b.create();
			} catch (Exception e) {
				e.printStackTrace();
			}
		case SHOW_NOT_SAVED:
			try {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("Error");
				b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Yes opens the combined preview so the user can save it now.
						showDialog(SHOW_PREVIEW_DIALOG);
						dialog.dismiss();
					}
				});
				b.setNegativeButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.setMessage("You had not saved any complete photo yet! Save now?");
				return b.create();
			} catch (Exception e) {
				e.printStackTrace();
			}

		case SHOW_HD_VERSION:
			try {
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle("Notice");
				b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Editor edit = prefs.edit();
						// Yes stores 999 before opening the store page; a failure to start it is
						// ignored.
						edit.putInt(versionNumber + "noticed_hd_version", 999);
						edit.commit();
						dialog.dismiss();

						String url;
						try {
							url = "market://details?id=vn.garrevel.bodysymbol.hd";
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
						} catch (Exception e1) {

						}

						dialog.dismiss();
					}
				});
				b.setNegativeButton("Later", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				b.setNeutralButton("No, thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Editor edit = prefs.edit();
						// No, thanks stores 1000; like 999 it is at least 3, so onCreate won't
						// show the notice again under this version name.
						edit.putInt(versionNumber + "noticed_hd_version", 1000);
						edit.commit();
						dialog.dismiss();
					}
				});
				b.setMessage("There is a new FREE HD version of Body Symbol for your device in Google Play. Download it?");
				Dialog dialogHDNotice = b.create();

				// The count is raised and saved when the dialog is built, not when the user
				// answers, so Later still uses up one of the three showings.
				Editor edit = prefs.edit();
				edit.putInt(versionNumber + "noticed_hd_version", ++noticed);
				edit.commit();

				return dialogHDNotice;
			} catch (Exception e) {
				e.printStackTrace();
			}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100 into the bodysymbol folder on external storage,
	 * named by the current time in milliseconds. Share hands the file to a chooser; otherwise the
	 * file is scanned on a worker thread behind a progress dialog, and viewImageDir opens it once
	 * indexed. Failures are logged only.
	 */
	private void saveImage(Bitmap out, boolean share) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/bodysymbol/");
			if (!dir.exists())
				dir.mkdirs();

			final File file = new File(dir.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
			OutputStream output = new FileOutputStream(file);
			out.compress(Bitmap.CompressFormat.JPEG, 100, output);
			output.flush();
			output.close();

			Toast.makeText(getApplicationContext(), "Image saved at: " + file.getAbsolutePath(), Toast.LENGTH_LONG)
					.show();

			if (share) {
				Intent picMessageIntent = new Intent(Intent.ACTION_SEND);
				picMessageIntent.setType("image/jpeg");
				picMessageIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				picMessageIntent.putExtra(Intent.EXTRA_TITLE, "title");
				picMessageIntent.putExtra(Intent.EXTRA_SUBJECT, "subject");
				picMessageIntent.putExtra(Intent.EXTRA_TEXT, "text");
				startActivity(Intent.createChooser(picMessageIntent, "Share image to"));

			} else {
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						viewImageDir(file.getAbsolutePath());
					}
				});
				thread.start();
				progress = ProgressDialog.show(HomeActivity.this, "Open Gallery", "Scanning...");
				progress.setCancelable(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a banner ad view to the adv layout and requests an ad; adView is then paused, resumed
	 * and destroyed with the activity.
	 */
	private void loadBannerAd() {
		adLayout = (LinearLayout) findViewById(R.id.adv);

		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

		adLayout.addView(adView);

		AdRequest req = new AdRequest.Builder().build();
		adView.loadAd(req);
	}

	@Override
	public void onBackPressed() {
		// While the camera view is up, Back returns to the grid instead of leaving the activity.
		if (takePhotoLayout.getVisibility() == View.VISIBLE) {
			Log.i(HomeActivity.class.getName(), "Back from take photo");
			backFromTakePhoto();
		} else {
			Log.i(HomeActivity.class.getName(), "Back to home");
			super.onBackPressed();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware camera key takes the photo and consumes the event, like the on-screen
		// button.
		if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			onTakePhoto(null);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Shows the camera view for the tapped tile. The Preview is created once and kept; its box is
	 * two thirds of the screen width with the symbol's ratio, e.g. 480 px gives 320 wide and, for
	 * a 480x720 symbol, 480 high. The tile overlay is raised and the preview started.
	 */
	private void prepareToTakePhoto() {
		Log.d(HomeActivity.class.getName(), "prepare to take photo");

		if (cameraPreview == null) {
			Log.d(HomeActivity.class.getName(), "preview is null, create");
			cameraPreview = new Preview(HomeActivity.this);

			int x = metrics.widthPixels * 2 / 3;
			int y = (int) ((float) x * symbolBitmap.getHeight() / symbolBitmap.getWidth());

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(x, y);

			RelativeLayout takePhotoPreview = (RelativeLayout) findViewById(R.id.take_photo_preview);
			takePhotoPreview.setLayoutParams(params);

			takePhotoPreview.addView(cameraPreview);

		}

		grid.setVisibility(View.GONE);
		takePhotoLayout.setVisibility(View.VISIBLE);

		// Hide navigation
		findViewById(R.id.for_take_photo).setVisibility(View.VISIBLE);
		findViewById(R.id.for_normal_view).setVisibility(View.GONE);

		// Raises the symbol slice to the top of its parent's drawing order so it stays visible.
		symbolItem.bringToFront();

		Log.d(HomeActivity.class.getName(), "Start camera preview");
		cameraPreview.camera.startPreview();
	}

	/**
	 * Reverses prepareToTakePhoto and stops the camera preview; it needs cameraPreview, which
	 * exists once the camera view has been opened.
	 */
	private void backFromTakePhoto() {
		takePhotoLayout.setVisibility(View.GONE);
		grid.setVisibility(View.VISIBLE);

		// Hide navigation
		findViewById(R.id.for_take_photo).setVisibility(View.GONE);
		findViewById(R.id.for_normal_view).setVisibility(View.VISIBLE);

		cameraPreview.stopCameraPreview();
	}

	public void onZoomButton(View v) {
		zoomQuickAction.show(v);
	}

	/**
	 * Steps the camera zoom by 5, clamped to 0 through max, e.g. 28 with a max of 30 becomes 30;
	 * at either limit a toast is shown and the parameters are left alone. Does nothing before the
	 * preview exists.
	 */
	public void onZoom(boolean zoomIn) {
		if (cameraPreview != null) {
			try {
				Camera.Parameters params = cameraPreview.camera.getParameters();
				int zoom = params.getZoom();

				if (zoom == params.getMaxZoom() && zoomIn) {
					Toast.makeText(this, "Maximum to zoom in", Toast.LENGTH_LONG).show();
				} else if (zoom == 0 && zoomIn == false) {
					Toast.makeText(this, "Minimum to zoom out", Toast.LENGTH_LONG).show();
				} else {
					if (zoomIn) {
						if (zoom < params.getMaxZoom())
							zoom = Math.min(zoom + 5, params.getMaxZoom());
					} else {
						if (zoom > 0)
							zoom = Math.max(zoom - 5, 0);
					}
					params.setZoom(zoom);
					cameraPreview.camera.setParameters(params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onSwitchCamera(View v) {
		// Same capability check as onCreate; with one camera or an older platform the call does
		// nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Camera.getNumberOfCameras() > 1) {
			cameraPreview.switchCamera();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);

		// The device-specific build hides the first two menu items, chosen by position in the
		// inflated menu.
		if (build_for_device == BUILD_FOR_SAMSUNG) {
			menu.getItem(0).setVisible(false);
			menu.getItem(1).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Each link is opened with ACTION_VIEW; if no app handles it the exception is ignored.
		case R.id.menu_others:
			try {
				String url = "market://search?q=publisher.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} catch (Exception e) {

			}
			break;

		case R.id.menu_top_app:
			try {
				String url = "http://ad.leadboltads.net/show_app_wall?section_id=YOUR_SECTION_ID";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} catch (Exception e) {

			}
			break;

		case R.id.menu_about:
			showDialog(SHOW_ABOUT_DIALOG);
			break;
		}
		return true;
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		// Skips a repeat pick: RES_ ids equal side minus 3, e.g. picking RES_5x5 (2) on a 5x5 grid
		// compares 2 with 5 - 3 and does nothing. Otherwise the side is saved and all tiles are
		// cut again, which deletes any photos taken.
		if (actionId != (current_resolution - 3)) {
			switch (actionId) {
			case RES_4x4:
				((ImageButton) findViewById(R.id.change_res)).setImageResource(R.drawable.ic4x4);
				current_resolution = 4;
				break;
			case RES_5x5:
				((ImageButton) findViewById(R.id.change_res)).setImageResource(R.drawable.ic5x5);
				current_resolution = 5;
				break;
			case RES_6x6:
				((ImageButton) findViewById(R.id.change_res)).setImageResource(R.drawable.ic6x6);
				current_resolution = 6;
				break;
			}
			Editor edit = prefs.edit();
			edit.putInt("RES", current_resolution);
			edit.commit();

			onResetPerform(BODY_SYMBOL);
		}
	}

	public void onChangeResol(View v) {
		changeResQuickAction.show(v);
	}

	public void onSelfTimerClick(View v) {
		selfTimerQuickAction.show(v);
	}

	/**
	 * Adding 0.5 before truncating rounds a positive result to nearest, e.g. 3 dp at density 1.5
	 * gives 4.5 + 0.5 = 5 px.
	 */
	public static int convertDPtoPX(int dp, Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		float result = dp * scale + 0.5f;
		return (int) result;
	}

	public static int convertPXtoDP(int px, Context context) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds a positive result to the nearest dp.
		float result = px / scale + 0.5f;
		return (int) result;
	}

	/**
	 * Rebuilds the grid of tile buttons from the tile files, side buttons per table row. Each
	 * button shows its file scaled to screen width over side, with height by the symbol's ratio,
	 * over a scaled background; a missing file shows a blank RGB_565 bitmap.
	 */
	private void loadAllImgViews() {

		mainGridTableFrame.removeAllViews();

		TableRow row = null;

		// Replaced on each call so its length always matches the current grid; the photo, rotate
		// and flip code index into it.
		imgView = new ImageButton[current_resolution * current_resolution];

		int xItemSize = metrics.widthPixels / current_resolution;
		int yItemSize = (int) ((float) xItemSize * symbolBitmap.getHeight() / symbolBitmap.getWidth());

		Bitmap tmp_background = BitmapFactory.decodeResource(getResources(), R.drawable.background, null);
		Bitmap background = Bitmap.createScaledBitmap(tmp_background, xItemSize, yItemSize, false);

		Log.i(HomeActivity.class.getName(), "Load grid size:" + xItemSize + "|" + yItemSize + "|" + (80 / xItemSize));

		for (int i = 0; i < imgView.length; i++) {

			// Copied into a final local so each listener keeps its own index and writes it to
			// currentIndex before opening the tile menu.
			final int tmp_index = i;

			if (i % current_resolution == 0) {
				row = new TableRow(this);
				row.setPadding(0, 0, 0, 0);
				mainGridTableFrame.addView(row);
			}

			imgView[i] = new ImageButton(this);
			imgView[i].setMaxWidth(xItemSize);
			imgView[i].setMaxHeight(yItemSize);

			imgView[i].setPadding(0, 0, 0, 0);
			imgView[i].setBackgroundDrawable(new BitmapDrawable(getResources(), background));

			Bitmap src = BitmapFactory.decodeFile(WORKING_DIR + i + ".png");

			if (src == null) {
				Bitmap.Config config = Bitmap.Config.RGB_565;
				src = Bitmap.createBitmap(xItemSize, yItemSize, config);
			}

			imgView[i].setImageBitmap(Bitmap.createScaledBitmap(src, xItemSize, yItemSize, false));
			row.addView(imgView[i]);

			imgView[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					currentIndex = tmp_index;
					clickItemQuickAction.show(v);
				}
			});
		}
	}

	public void onRotateButton(View v) {
		rotateQuickAction.show(v);
	}

	/**
	 * Draws ch centered on a transparent screen-sized ARGB_4444 bitmap in translucent green with
	 * the app font. Text size is size * 10 dp, e.g. 50 at density 1.5 gives 750 px.
	 */
	private Bitmap createSymbolFromChar(String ch, int size) {

		Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_4444);
		bitmap.eraseColor(Color.TRANSPARENT);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		paint.setColor(Color.GREEN);

		paint.setAlpha(100);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		float charsize = HomeActivity.convertDPtoPX(size * 10, HomeActivity.this);
		paint.setTextSize(charsize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(font);

		// Baseline sits half the text size below the center, raised by a sixth of the height: e.g.
		// height 800 and size 750 give 1550 / 2 - 133 = 642.
		float y = (bitmap.getHeight() + charsize) / 2.0f - ((bitmap.getHeight() * 1) / 6);
		canvas.drawText(ch, bitmap.getWidth() / 2, y, paint);

		return bitmap;
	}

	/**
	 * Sets symbolBitmap for sbm: drawn from the saved character for the character value, otherwise
	 * decoded from the mdpi or hdpi asset folder by screen width. On screens wider than 480 px the
	 * result is then scaled to the screen width keeping its ratio, e.g. a 480x720 asset on a 720
	 * px screen becomes 720x1080.
	 */
	private void updateSymbolBitmap(String sbm) {
		if (sbm.equalsIgnoreCase(BODY_SYMBOL_FROM_CHARACTER)) {
			symbolBitmap = createSymbolFromChar(CHARACTER_SYMBOL, CHARACTER_SYMBOL_SIZE);
		} else {
			AssetManager am = getAssets();
			InputStream in;

			String sDirName = "symbol/mdpi/";
			if (metrics.widthPixels > 320)
				sDirName = "symbol/hdpi/";

			String filePath = sDirName + sbm + ".png";
			// The old asset bitmap is recycled before the next decode to free its pixels.
			if (symbolBitmap != null) {
				symbolBitmap.recycle();
				symbolBitmap = null;
			}

			try {
				in = am.open(filePath);
				symbolBitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (metrics.widthPixels > 480) {
			int x = metrics.widthPixels;
			int y = (int) ((float) x * symbolBitmap.getHeight() / symbolBitmap.getWidth());
			Bitmap bitmap = Bitmap.createScaledBitmap(symbolBitmap, x, y, false);
			// The unscaled source is recycled once the scaled copy replaces it.
			symbolBitmap.recycle();
			symbolBitmap = bitmap;
		}

		Log.i(HomeActivity.class.getName(), "Updated bitmap:" + symbolBitmap.getWidth() + "|"
				+ symbolBitmap.getHeight());
	}

	/**
	 * Rotates the tile's file by degrees, writes it back as JPEG at quality 100 and updates the
	 * button at currentIndex, which the tile menu also passes as index. Failures, such as a
	 * missing file, are logged only.
	 */
	void rotateItem(int index, int degrees) {
		try {

			Bitmap src = BitmapFactory.decodeFile(WORKING_DIR + index + ".png");

			// Rotate source image
			Matrix matrix = new Matrix();
			matrix.setRotate(degrees);

			// A 90 or 270 degree turn swaps width and height, e.g. 120x180 becomes 180x120; the
			// button copy is scaled back to the grid size either way.
			src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);

			// Save to tmp file
			OutputStream output = new FileOutputStream(WORKING_DIR + index + ".png");
			src.compress(Bitmap.CompressFormat.JPEG, 100, output);
			output.flush();
			output.close();

			// Draw to view
			int xItemSize = metrics.widthPixels / current_resolution;
			int yItemSize = (int) ((float) xItemSize * symbolBitmap.getHeight() / symbolBitmap.getWidth());

			imgView[currentIndex].setImageBitmap(Bitmap.createScaledBitmap(src, xItemSize, yItemSize, false));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mirrors the tile file in place and updates its grid button, in the same steps as rotateItem.
	 */
	void flipItem(int index, boolean vertical) {
		try {

			Bitmap src = BitmapFactory.decodeFile(WORKING_DIR + index + ".png");

			// Flip source image
			Matrix matrix = new Matrix();

			// true negates x, reflecting across the vertical axis; false negates y, turning it
			// upside down.
			if (vertical)
				matrix.setScale(-1, 1);
			else
				matrix.setScale(1, -1);

			src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);

			// Save to tmp file
			OutputStream output = new FileOutputStream(WORKING_DIR + index + ".png");
			src.compress(Bitmap.CompressFormat.JPEG, 100, output);
			output.flush();
			output.close();

			// Draw to view
			int xItemSize = metrics.widthPixels / current_resolution;
			int yItemSize = (int) ((float) xItemSize * symbolBitmap.getHeight() / symbolBitmap.getWidth());

			imgView[currentIndex].setImageBitmap(Bitmap.createScaledBitmap(src, xItemSize, yItemSize, false));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	protected void onPause() {
		// The ad view is paused before the superclass call and resumed after it in onResume,
		// bracketing the activity's own lifecycle.
		if (adView != null)
			adView.pause();

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		// Frees the ad view, detaches drawable callbacks across the whole layout and recycles the
		// symbol bitmap before asking for a collection.
		if (adView != null)
			adView.destroy();
		unbindDrawables(findViewById(R.id.main_root_view));
		if (symbolBitmap != null) {
			symbolBitmap.recycle();
			symbolBitmap = null;
		}
		Runtime.getRuntime().gc();
		System.gc();
		super.onDestroy();
	}

	/**
	 * Walks the view tree depth first, clearing each background's callback so drawables stop
	 * referring to their views, and empties each group after visiting its children.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Modal alert with one OK button; when finish is true, OK also closes the activity, as
	 * onCreate does when the working folder can't be made.
	 */
	public void showAlert(final String title, final String msg, final boolean finish) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (finish)
					finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Created in loadBannerAd; the lifecycle methods check it for null.
	 */
	AdView adView = null;

	/**
	 * Opens the viewer on whichever name list returns first from the bodysymbol folder, an order
	 * Java leaves unspecified; an empty folder offers to save a picture instead. The scan runs on
	 * a worker thread behind a cancelable progress dialog.
	 */
	public void onGallery(View v) {
		try {
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/bodysymbol/");
			if (!dir.exists())
				dir.mkdirs();

			String allFiles[] = dir.list();

			if (allFiles.length <= 0) {
				showDialog(SHOW_NOT_SAVED);
			} else {

				final String SCAN_PATH = dir.getAbsolutePath() + "/" + allFiles[0];
				Log.d("SCAN PATH", "Scan Path " + SCAN_PATH);
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {
						viewImageDir(SCAN_PATH);
					}
				});
				thread.start();

				progress = ProgressDialog.show(this, "Open Gallery", "Scanning...");
				progress.setCancelable(true);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set in viewImageDir and cleared when a scan completes; the connection callbacks reach it
	 * through this field.
	 */
	MediaScannerConnection conn;

	/**
	 * Connects to the media scanner and scans path once connected; on completion it closes the
	 * progress dialog on the UI thread, opens the indexed image if a URI came back and
	 * disconnects. Failures to connect are logged only.
	 */
	private void viewImageDir(final String path) {
		try {
			conn = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {

				@Override
				public void onScanCompleted(String path, Uri uri) {
					try {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progress.dismiss();

							}
						});

						Log.d("onScanCompleted", uri + "  success" + conn);

						if (uri != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(uri);
							startActivity(intent);
						}

					} finally {
						// Disconnect runs even if starting the viewer throws.
						conn.disconnect();
						conn = null;
					}
				}

				@Override
				public void onMediaScannerConnected() {
					Log.d(HomeActivity.class.getName(), "onMediaScannerConnected");
					conn.scanFile(path, "image/jpg");
				}
			});

			Log.i(HomeActivity.class.getName(), "View saved Image:" + path + "created");

			conn.connect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows an error alert; OK opens an email chooser whose body is msg, the platform level and
	 * device fields, then one line per stack frame of e. A device with no email app gets a toast
	 * instead.
	 */
	private void sendError(final Exception e, final String msg, final String userMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
				builder.setTitle("Exception");
				builder.setMessage(userMsg);
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@publisher.example" });
						i.putExtra(Intent.EXTRA_SUBJECT, "Body Symbol");
						StackTraceElement[] ethrows = e.getStackTrace();

						String error = msg + "\n";
						error += "SDK:" + Build.VERSION.SDK_INT + " - " + Build.MANUFACTURER + " - " + Build.MODEL
								+ " - " + Build.BRAND + " - " + Build.PRODUCT + "\n";
						for (int j = 0; j < ethrows.length; j++) {
							StackTraceElement ele = ethrows[j];
							error += ele.getClassName() + " at " + ele.getMethodName() + " line " + ele.getLineNumber()
									+ "\n";
						}
						i.putExtra(Intent.EXTRA_TEXT, error);
						try {
							startActivity(Intent.createChooser(i, "Send mail..."));
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(HomeActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

			}
		});
	}
}
