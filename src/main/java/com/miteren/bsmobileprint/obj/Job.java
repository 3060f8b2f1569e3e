package com.miteren.bsmobileprint.obj;

import java.io.InputStream;

/**
 * A file to upload: its stream, the name sent with it (the path's last part until setFileName),
 * the server's job id after the upload, and the release code and expiry (hours) given when user
 * authentication is off.
 */
public class Job {

	private InputStream inputStream;
	private String fileName;
	private String jobId;
	public String releaseCode;
	public String expireTime;

	public Job(InputStream inputStream, String path) {
		this.inputStream = inputStream;
		this.fileName = path.substring(path.lastIndexOf("/") + 1);
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
}
