/*
 * Mutable holder for an update's download URL, version strings, size and forced flag, filled one
 * field at a time through setters.
 */
package com.yy.gamesdk.update;

/**
 * The new version's details as the server returns them.
 */
public class UpdateInfo
{
	private String apkUrl;
	private String codeVersion;
	private String date;
	private String version;
	private String gameId;
	/**
	 * Stays false until setForce is called.
	 */
	private boolean force;
	/**
	 * Stays 0 until setFileSize is called.
	 */
	private long fileSize;

	public String getApkUrl() {
		return apkUrl;
	}

	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	public String getCodeVersion() {
		return codeVersion;
	}

	public void setCodeVersion(String codeVersion) {
		this.codeVersion = codeVersion;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public boolean isForce() {
		return force;
	}

	public void setForce(boolean force) {
		this.force = force;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
