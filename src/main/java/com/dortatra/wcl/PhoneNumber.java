package com.dortatra.wcl;

/**
 * A phone number as entered, with its normalized and international forms by the rules of
 * PhoneNumberUtils.
 */
public class PhoneNumber {
	private String m_number;

	public PhoneNumber(String number) {
		m_number = number;
	}

	public String getNumber() { return m_number; }

	public String getNormalized() { return PhoneNumberUtils.normalizeNumber(m_number); }

	public String getInternational() { return PhoneNumberUtils.toInternationalFormat(m_number); }

	@Override
	public String toString() { return m_number; }
}
