/*
 * Holds a contact's capability record: its URI, status, last update time and a map of features to
 * flags. Lookups go through the feature map, and getLastUsedDate turns the last-used feature's tag
 * into an estimated date.
 */
package com.dortatra.wcl;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class Capabilities implements Serializable {
	private static final long serialVersionUID = 0x1L;

	protected URI m_uri;
	protected UserAgentDefines.UAStatusCode m_status;
	protected Date m_lastUpdated;
	/**
	 * Lookup depends on Feature equality, so a Feature built from a descriptor can find a stored
	 * key.
	 */
	protected Map<Feature, Boolean> m_features; 

	public Capabilities() { }

	public URI getUri() { return m_uri; }
	public void setUri(URI uri) { m_uri = uri; }
	public UserAgentDefines.UAStatusCode getStatus() { return m_status; }
	public void setStatus(UserAgentDefines.UAStatusCode status) { m_status = status; }
	public Date getLastupdated() { return m_lastUpdated; }
	public void setLastupdated(Date lastupdated) { m_lastUpdated = lastupdated; }

	/**
	 * A probe Feature is used only for the membership test; the loop then returns the stored key
	 * with the matching descriptor, or null when none is found.
	 */
	public Feature getFeature(String descriptor) {
		Feature aFeature = new Feature(descriptor);
		// IN VALUE TYPE DICTIONARY
		if (m_features.containsKey(aFeature)) {
			Feature feature = null;
			Set<Feature> features = m_features.keySet();
			Iterator<Feature> iterator = features.iterator();
			while (iterator.hasNext()) {
				feature = iterator.next();
				if (feature.getDescriptor().equals(descriptor)) {
					return feature;
				}
			}
		}
		return null;
	}

	@Deprecated
	public Map<String, Boolean> getFeatures() {
		Set<Feature> features = m_features.keySet();
		Map<String, Boolean> tFeatures = new HashMap<String, Boolean>(features.size());
		for (Feature feature : features) {
			tFeatures.put(feature.getDescriptor(), m_features.get(feature));
		}
		return tFeatures;
	}

	public Map<Feature, Boolean> getFeaturesF() {
		return m_features;
	}

	@Deprecated
	public void setFeatures(Map<String, Boolean> features) {
		m_features = new HashMap<Feature, Boolean>();
		Set<String> fts = features.keySet();
		for (String key : fts) {
			m_features.put(new Feature(key), features.get(key));
		}
	}

	/**
	 * Stores the given map itself rather than a copy, so later changes to it show up here.
	 */
	public void setFeaturesF(Map<Feature, Boolean> features) {
		m_features = features;
	}

	/**
	 * Treats the fields after the last '.' in the tag's second part as elapsed years, months,
	 * days, hours and minutes and subtracts them from now; for example 0 years, 0 months, 1 day, 2
	 * hours and 30 minutes subtract 95,400,000 ms.
	 */
	public Date getLastUsedDate() {
		Feature featureLastUsed = getFeature(CapabilitiesDefinitions.FeatureLastUsedDescriptor);
		// check whether the feature exists
		if (featureLastUsed == null || featureLastUsed.getFeatureTag() == null || TextUtils.isEmpty(featureLastUsed.getFeatureTag().first) || TextUtils.isEmpty(featureLastUsed.getFeatureTag().second)) {
			return null;
		}
		try {
			// parse the elapsed time (year, month, day, hour, minute) and subtract it from now
			String m_lastUsedTS = featureLastUsed.getFeatureTag().second.substring(featureLastUsed.getFeatureTag().second.lastIndexOf('.') + 1);
			// Fields are read at fixed positions, so a text shorter than 16 characters or with
			// non-digits there throws.
			long yearParsed = Long.parseLong(TextUtils.substring(m_lastUsedTS, 0, 4));
			long monthParsed = Long.parseLong(TextUtils.substring(m_lastUsedTS, 5, 7));
			long dayParsed = Long.parseLong(TextUtils.substring(m_lastUsedTS, 8, 10));
			long hourParsed = Long.parseLong(TextUtils.substring(m_lastUsedTS, 11, 13));
			long minuteParsed = Long.parseLong(TextUtils.substring(m_lastUsedTS, 14, 16));

			Date parsedDate = new Date();
			long timeInMilliseconds = parsedDate.getTime();
			timeInMilliseconds -= minuteParsed * 1000L * 60L;
			timeInMilliseconds -= hourParsed * 1000L * 3600L;
			timeInMilliseconds -= dayParsed * 1000L * 86400L;
			// Each month counts as 30 days, so 2 months subtract 5,184,000,000 ms, and a year as
			// 12 such months.
			timeInMilliseconds -= monthParsed * 1000L * 86400L * 30L;
			timeInMilliseconds -= yearParsed * 1000L * 86400L * 30L * 12L;

			parsedDate.setTime(timeInMilliseconds);
			return parsedDate;
		}
		catch (Exception exception) { }

		return null;
	}
}
