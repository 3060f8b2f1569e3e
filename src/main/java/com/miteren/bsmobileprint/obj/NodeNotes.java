/*
 * Records one cluster node in Printer's node pool: its address, its index into Printer's node
 * arrays, and when it last failed a connection check (null if it never has).
 */
package com.miteren.bsmobileprint.obj;

import java.util.Date;

public class NodeNotes {
	String nodeIp=null;
	Date failDate=null;
	int number;
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public String getNodeIp() {
		return nodeIp;
	}
	public void setNodeIp(String nodeIp) {
		this.nodeIp = nodeIp;
	}
	public Date getFailDate() {
		return failDate;
	}
	public void setFailDate(Date failDate) {
		this.failDate = failDate;
	}
}
