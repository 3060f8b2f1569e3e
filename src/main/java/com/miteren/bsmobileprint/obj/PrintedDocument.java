/*
 * Pairs a printed document's name with its print time, both as strings.
 */
package com.miteren.bsmobileprint.obj;

public class PrintedDocument {
	
	public String printedName;
	public String printedTime;
	
}
