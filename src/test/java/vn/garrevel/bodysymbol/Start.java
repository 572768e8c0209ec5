/*
 * Holds the setup that HomeActivityTest shares and a runnable test of its own. addCamera registers
 * a camera description with ShadowCamera under an id, which has to happen before HomeActivity
 * opens its camera. launch builds HomeActivity from the package's launch intent, and setup() takes
 * it through create, start, resume and visible. start registers a back and a front camera,
 * launches the activity, draws the decor view into a bitmap of the window's size, writes it as a
 * PNG and prints the file's absolute path.
 */
package vn.garrevel.bodysymbol;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part: registers the device's cameras, starts HomeActivity as the launcher does, and
 * draws its window into target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** Starts HomeActivity as the launcher does, through the whole lifecycle to resumed. */
	static ActivityController<HomeActivity> launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("vn.garrevel.bodysymbol");
		return Robolectric.buildActivity(HomeActivity.class, launch).setup();
	}

	@Test
	public void start() throws Exception {
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		HomeActivity activity = launch().get();

		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(file);
	}
}
