package com.dortatra.wcl.sdk.plugin;

import android.os.Bundle;

/**
 * A message of a plugin, as the plugins broadcast it and as it is serialized for the core.
 */
public class PluginMessage {
	private String id;
	private String sender;
	private String title;
	private String preview;
	private int iconId;
	private String uri;
	private String mimeType;
	private String pluginFetchUrl;
	private boolean userNotified;
	private Bundle extraInfo;

	public PluginMessage() {
	}

	public PluginMessage(String id, String sender, String title, String preview, int iconId, String uri,
			String mimeType, String pluginFetchUrl, boolean userNotified, Bundle extraInfo) {
		this.id = id;
		this.sender = sender;
		this.title = title;
		this.preview = preview;
		this.iconId = iconId;
		this.uri = uri;
		this.mimeType = mimeType;
		this.pluginFetchUrl = pluginFetchUrl;
		this.userNotified = userNotified;
		this.extraInfo = extraInfo;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getPluginFetchUrl() {
		return pluginFetchUrl;
	}

	public void setPluginFetchUrl(String pluginFetchUrl) {
		this.pluginFetchUrl = pluginFetchUrl;
	}

	@Override
	public String toString() {
		return "id=" + id + ", sender=" + sender + ", title=" + title + ", preview=" + preview + ", iconId=" + iconId
				+ ", uri=" + uri + ", mimeType=" + mimeType + ", pluginFetchUrl=" + pluginFetchUrl
				+ ", userNotified=" + userNotified + ", extraInfo=" + extraInfo;
	}
}
