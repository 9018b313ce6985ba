/*
 * Test that starts the stub server and asks the package manager for the package's MAIN/LAUNCHER
 * activity. It builds that activity with Robolectric and waits for the metadata load to end. It
 * then prints the visible texts of the window and either the load error or the camera and city
 * counts, and saves the window as a PNG. Native graphics mode is what makes the drawing hold real
 * pixels.
 */
package com.drarebex.tclib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: launches the manifest's launcher activity under Robolectric, waits for the
 * metadata load, prints what the screen shows and writes target/screens/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTest {

	@Test
	public void launch() throws Exception {
		startServer();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first match; the test fails with an index error if the manifest declares no
		// launcher activity.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();

		// Must come before the Util metadata state is read below.
		waitForMetadata();

		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView());
		if (Util.isErrorGettingCameraMetadata())
			System.out.println("metadata load failed: " + Util.getCameraMetadataError());
		else
			System.out.println("metadata: " + Util.getCameraManager().getAllCameras().size() + " cameras in "
					+ Util.getCameraManager().getCities().size() + " cities");

		View screen = activity.getWindow().getDecorView();
		// createBitmap throws if the decor view was laid out with zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory of the test run.
		File out = new File("target/screens/home.png");
		out.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(out);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		System.out.println("screenshot: " + out.getAbsolutePath());
		stopServer();
	}

	private static void print(View v) {
		// A view that is not VISIBLE hides its whole subtree; the rest is printed depth first.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
