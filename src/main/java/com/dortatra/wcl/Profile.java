package com.dortatra.wcl;

/**
 * The user's own profile as the service keeps it.
 */
public class Profile {
	protected String m_alias;

	public Profile() {}

	public String getAlias() { return m_alias; }
	public void setAlias(String alias) { m_alias = alias; }
}
