/*
 * Holds the state of one queued download: the name, version, file system id and expected size are
 * fixed at construction, and the byte count, last percent and notification change as progress
 * arrives. The count and percent start at 0, and the size may be -1 when it is unknown.
 */
package com.hp.hpflow.transfer;

import android.app.Notification;

public class FileDownloadJob {
	private final String mFileName;
	private final long mFileVersion;
	private final String mFileSystemId;
	private final long mTotalDownloadSize;
	private long mCurrentDownloadSize;
	private int percent;
	private Notification mNotification;

	public FileDownloadJob(String filename, long fileversion, String fileSystemId, long totalDownloadSize) {
		mFileName = filename;
		mFileVersion = fileversion;
		mFileSystemId = fileSystemId;
		mTotalDownloadSize = totalDownloadSize;
		mCurrentDownloadSize = 0;
		percent = 0;
	}

	public String getFileName() {
		return mFileName;
	}

	public long getFileVersion() {
		return mFileVersion;
	}

	public String getFileSystemId() {
		return mFileSystemId;
	}

	public long getTotalDownloadSize() {
		return mTotalDownloadSize;
	}

	/**
	 * Replaces the stored count rather than adding to it, so callers must sum the chunks
	 * themselves before setting.
	 */
	public void setCurrentDownloadSize(long downloadSize) {
		mCurrentDownloadSize = downloadSize;
	}

	public long getCurrentDownloadSize() {
		return mCurrentDownloadSize;
	}

	public int getPercent() {
		return percent;
	}

	/**
	 * Keeps the last percent shown, so a caller can compare a new value with it and skip repeated
	 * updates.
	 */
	public void setPercent(int percent) {
		this.percent = percent;
	}
	
	public void setNotification(Notification notification) {
		mNotification = notification;
	}
	
	public Notification getNotification() {
		return mNotification;
	}
}
