package com.dortatra.wcl;

import java.util.Map;

/**
 * The service configuration as the native layer provisioned it: values read by path.
 */
public class Configuration {

	/** Thrown when the configuration holds no value at the path asked for. */
	public static class ConfigNotFound extends Exception {
		public ConfigNotFound(String path) { super(path); }
	}

	public enum Profile {
		PROFILE_DEFAULT,
		PROFILE_BLACKBIRD;

		private static Profile fromInt(int value) {
			Profile[] values = values();
			return value >= 0 && value < values.length ? values[value] : null;
		}
	}

	protected Map<String, String> m_values;
	protected Profile m_profile;

	public Configuration(Map<String, String> values, Profile profile) {
		m_values = values;
		m_profile = profile;
	}

	public Profile getProfile() { return m_profile; }

	public String getString(String path) throws ConfigNotFound {
		String value = m_values.get(path);
		if (value == null) throw new ConfigNotFound(path);
		return value;
	}

	public int getInt(String path) throws ConfigNotFound {
		try {
			return Integer.parseInt(getString(path).trim());
		} catch (NumberFormatException e) {
			throw new ConfigNotFound(path);
		}
	}

	public boolean getBoolean(String path) throws ConfigNotFound {
		String value = getString(path).trim();
		return value.equals("1") || value.equalsIgnoreCase("true");
	}
}
