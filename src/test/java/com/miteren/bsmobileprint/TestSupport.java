package com.miteren.bsmobileprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.miteren.bsmobileprint.service.ResourceService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowAlertDialog;

import printserver.PrintServer;

/**
 * Shared test set-up: the print-server stand-in from stubs/ on loopback, a fresh ResourceService
 * (a singleton that outlives each test), a printer of the stand-in, and waiting for the app's
 * worker threads.
 */
public class TestSupport {

	/** Console of the stand-in, as a printer's QR code or the search gives it. */
	public static final String CONSOLE = "127.0.0.1:8119";

	/** Starts the stand-in afresh, with the held jobs of its data file. */
	public static void startServer() {
		try {
			PrintServer.stop();
			PrintServer.start();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	public static void resetApp() {
		try {
			Field instance = ResourceService.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Keeps the stand-in's printer as the current one, as the printer search leaves it. */
	public static void useOfficePrinter() {
		ResourceService rs = ResourceService.getInstance();
		if (!rs.addPrinter("Office-Laser", CONSOLE))
			throw new AssertionError("the stand-in refused Office-Laser");
		rs.currentPrinter = "Office-Laser";
	}

	/** Runs the main looper until the condition holds (worker threads post to it), or fails. */
	public static void waitFor(Callable<Boolean> condition, long seconds) {
		long end = System.currentTimeMillis() + seconds * 1000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					throw new AssertionError("timed out after " + seconds + " s");
				Thread.sleep(50);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Taps a home-screen button until it starts a screen (ResourceService.isFastClick drops a tap
	 * within 0.8 s of the last one) and gives that screen's intent.
	 */
	public static Intent tapHome(MainClient main, int button) {
		waitFor(() -> {
			main.findViewById(button).performClick();
			return shadowOf(main).peekNextStartedActivity() != null;
		}, 3);
		return shadowOf(main).getNextStartedActivity();
	}

	/** Waits for a dialog to show and gives its message. */
	public static String dialogMessage(long seconds) {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), seconds);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return String.valueOf(shadowOf(dialog).getMessage());
	}
}
