/*
 * Holds one print job's details as strings, plus a selection flag.
 */
package com.miteren.bsmobileprint.obj;

public class VJob {
    public String printTime;
    public String docName;
    public String totalPage;
    public String totalSurface;
    public String colorSurface;
    public String payprice;
    public String jobId;
    public String isDuplex;
    public boolean isSelected;
}
