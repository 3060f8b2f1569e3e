package com.miteren.bsmobileprint;

import com.miteren.bsmobileprint.service.ResourceService;

import java.io.IOException;
import java.lang.reflect.Field;

import printserver.PrintServer;

/**
 * Shared test set-up: the print-server stand-in from stubs/ on loopback, and a fresh
 * ResourceService (a singleton that outlives each test).
 */
public class TestSupport {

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
}
