package com.dortatra.wcl.sdk.mms.entities;

/**
 * A file of an MMS: its name, where it was stored and its content type.
 */
public class ContentPart {
	private final String fileName;
	private final String path;
	private final String type;

	public ContentPart(String fileName, String path, String type) {
		this.fileName = fileName;
		this.path = path;
		this.type = type;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPath() {
		return path;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "ContentPart[fileName=" + fileName + " path=" + path + " type=" + type + "]";
	}
}
