package com.dortatra.wcl.standin;

import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.HistoryFilter.SpamFilterType;
import com.dortatra.wcl.URI;

import java.util.Date;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the native part of HistoryFilter (libcomlib can't be had): a history filter keeps its fields in memory.
 * The values live in this shadow; the stand-in sets read-only ones (id, network id) through set().
 * Generated from the class's native accessors.
 */
@Implements(value = HistoryFilter.class, isInAndroidSdk = false)
public class ShadowHistoryFilter {
    final Map<String, Object> props = new HashMap<String, Object>();

    public void set(String key, Object value) { props.put(key, value); }

    @Implementation
    public void setUri(URI uri) { props.put("Uri", uri); }

    @SuppressWarnings("unchecked")
    @Implementation
    public URI getUri() { return (URI) props.get("Uri"); }

    @Implementation
    public void setOffset(long offset) { props.put("Offset", offset); }

    @Implementation
    public long getOffset() { Object v = props.get("Offset"); return v == null ? 0L : (Long) v; }

    @Implementation
    public void setCount(long count) { props.put("Count", count); }

    @Implementation
    public long getCount() { Object v = props.get("Count"); return v == null ? 0L : (Long) v; }

    @Implementation
    public void setStartTime(Date startTime) { props.put("StartTime", startTime); }

    @SuppressWarnings("unchecked")
    @Implementation
    public Date getStartTime() { return (Date) props.get("StartTime"); }

    @Implementation
    public void setEndTime(Date endTime) { props.put("EndTime", endTime); }

    @SuppressWarnings("unchecked")
    @Implementation
    public Date getEndTime() { return (Date) props.get("EndTime"); }

    @Implementation
    public void setTypes(int types) { props.put("Types", types); }

    @Implementation
    public int getTypes() { Object v = props.get("Types"); return v == null ? 0 : (Integer) v; }

    @Implementation
    public void setSpamFilter(SpamFilterType filterType) { props.put("SpamFilter", filterType); }

    @SuppressWarnings("unchecked")
    @Implementation
    public SpamFilterType getSpamFilter() { return (SpamFilterType) props.get("SpamFilter"); }
}
