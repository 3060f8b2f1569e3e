package com.miteren.bsmobileprint.obj;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A printer's console when its console fields were never set, or set empty. */
public class PrinterTest {

	@Test
	public void consoleFallsBackToTheHostsAddress() {
		Printer printer = new Printer();
		printer.hostName = "127.0.0.1:8111";
		assertEquals("127.0.0.1:8119", printer.getConsoleIpPort());
		printer.consolePort = new String("");
		assertEquals("http://127.0.0.1:8119/console/jobHandler", printer.getJobHandlerUrl());
	}
}
