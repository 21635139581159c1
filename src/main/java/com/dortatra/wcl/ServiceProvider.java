package com.dortatra.wcl;

/**
 * A service provider the user may pick as primary identity.
 */
public class ServiceProvider {
	protected String m_countryCode;
	protected String m_countryName;
	protected String m_networkName;
	protected String m_internationalPrefix;

	public ServiceProvider(String countryCode, String countryName, String networkName, String internationalPrefix) {
		m_countryCode = countryCode;
		m_countryName = countryName;
		m_networkName = networkName;
		m_internationalPrefix = internationalPrefix;
	}

	public String getCountryCode() { return m_countryCode; }
	public String getCountryName() { return m_countryName; }
	public String getNetworkName() { return m_networkName; }
	public String getInternationalPrefix() { return m_internationalPrefix; }
}
