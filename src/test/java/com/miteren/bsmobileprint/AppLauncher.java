/*
 * A runnable entry rather than a check: start asserts nothing and fails only if a step throws.
 * save measures and lays out the window's root view at the display's full pixel size, draws it
 * into a bitmap and writes that bitmap as PNG.
 */
package com.miteren.bsmobileprint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: the print-server stand-in, then the manifest's launcher activity
 * under Robolectric, and saves a picture of the screen it shows as target/screen.png.
 * Run with: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		// Started before MainClient is created so that the server is already up while the home
		// screen starts.
		TestSupport.startServer();
		Context context = RuntimeEnvironment.getApplication();
		// The intent comes from the package manager, so the launch uses the manifest's launcher
		// entry.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainClient main = Robolectric.buildActivity(MainClient.class, launch).setup().get();
		// Resolved against user.dir, so the location depends on where the run starts; the target
		// folder is not created here, and FileOutputStream throws if it is missing.
		File picture = new File(System.getProperty("user.dir"), "target/screen.png");
		save(main.getWindow().getDecorView(), picture);
		System.out.println("Screen saved: " + picture);
	}

	static void save(View root, File file) throws Exception {
		int width = root.getResources().getDisplayMetrics().widthPixels;
		int height = root.getResources().getDisplayMetrics().heightPixels;
		// Measure and layout must come before draw; EXACTLY specs force the root to the display
		// size, so a display of 480x800 gives a 480x800 picture.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		// With GraphicsMode NATIVE the draw paints real pixels into this ARGB bitmap.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 has no effect; try-with-resources closes
			// the stream even when compress throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
