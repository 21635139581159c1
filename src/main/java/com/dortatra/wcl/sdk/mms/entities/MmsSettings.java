package com.dortatra.wcl.sdk.mms.entities;

/**
 * The MMS connection settings of a network (mcc + mnc): the MMS centre URL and its proxy.
 */
public class MmsSettings {
	private String mcc;
	private String mnc;
	private String mmsc;
	private String proxy;
	private int port = -1;

	public String getMcc() {
		return mcc;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public String getMmsc() {
		return mmsc;
	}

	public void setMmsc(String mmsc) {
		this.mmsc = mmsc;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		this.proxy = proxy;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public String toString() {
		return "MmsSettings[mcc=" + mcc + " mnc=" + mnc + " mmsc=" + mmsc + " proxy=" + proxy + " port=" + port + "]";
	}
}
