/*
 * A mutable key/value pair; ReportHandler.buildEvent turns each into an event extra, skipping null
 * entries or keys and leaving a null value unset.
 */
package com.yy.sdk.report.entity;

/**
 * 事件的附加信息，一个键值对
 */
public class ExtraInfo {

	private String key;
	private String value;

	public ExtraInfo() {
	}

	public ExtraInfo(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
