package com.dortatra.wcl;

/**
 * A shared location: a transfer like a file transfer (same states, techs and participants), whose
 * content is a position with its precision and label.
 */
public class Location extends FileTransferInfo {

    public enum LocationType {
        LOCATION_TYPE_MY_LOCATION,
        LOCATION_TYPE_PLACE;

        private static LocationType fromInt(int val) {
            LocationType[] values = values();
            return val >= 0 && val < values.length ? values[val] : null;
        }
    }

    protected double m_latitude;
    protected double m_longitude;
    protected float m_precision;
    protected String m_locationLabel;
    protected LocationType m_locationType;

    public Location() {
        super();
    }

    public double getLatitude() { return m_latitude; }
    public void setLatitude(double latitude) { m_latitude = latitude; }
    public double getLongitude() { return m_longitude; }
    public void setLongitude(double longitude) { m_longitude = longitude; }
    /** The precision as a radius in metres. */
    public float getPrecision() { return m_precision; }
    public void setPrecision(float precision) { m_precision = precision; }
    public String getLocationLabel() { return m_locationLabel; }
    public void setLocationLabel(String label) { m_locationLabel = label; }
    public LocationType getLocationType() { return m_locationType; }
    public void setLocationType(LocationType type) { m_locationType = type; }
}
