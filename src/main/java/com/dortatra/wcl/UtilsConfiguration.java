package com.dortatra.wcl;

/**
 * Number and address rules of the service, handed to URIUtils and PhoneNumberUtils.
 */
public class UtilsConfiguration {
	protected String m_countryCode;
	protected String m_defaultDomain;
	protected URIUtils.Schema m_intNumberSchema;
	protected URIUtils.Schema m_natNumberSchema;
	protected boolean m_uriEnforceInternationalFormat;

	public UtilsConfiguration(String countryCode, String defaultDomain, URIUtils.Schema intNumberSchema,
			URIUtils.Schema natNumberSchema, boolean uriEnforceInternationalFormat) {
		m_countryCode = countryCode;
		m_defaultDomain = defaultDomain;
		m_intNumberSchema = intNumberSchema;
		m_natNumberSchema = natNumberSchema;
		m_uriEnforceInternationalFormat = uriEnforceInternationalFormat;
	}

	public String getCountryCode() { return m_countryCode; }
	public String getDefaultDomain() { return m_defaultDomain; }
	public URIUtils.Schema getIntNumberSchema() { return m_intNumberSchema; }
	public URIUtils.Schema getNatNumberSchema() { return m_natNumberSchema; }
	public boolean getUriEnforceInternationalFormat() { return m_uriEnforceInternationalFormat; }
}
