package com.miteren.bsmobileprint;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.miteren.bsmobileprint.service.ResourceService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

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

	/** Holds the stand-in's answers back (it answers under its class lock) for the given time. */
	public static void holdServer(long millis) {
		CountDownLatch held = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (PrintServer.class) {
				held.countDown();
				try {
					Thread.sleep(millis);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}).start();
		try {
			held.await();
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs a user's action while the stand-in is slow to answer: the UI thread must not wait for it. */
	public static void quick(Runnable action) {
		holdServer(3000);
		long start = System.currentTimeMillis();
		action.run();
		long waited = System.currentTimeMillis() - start;
		if (waited >= 1500)
			throw new AssertionError("the UI thread waited " + waited + " ms for the server");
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
