package com.dortatra.wcl;

/**
 * A named place the user keeps to share as a location.
 */
public class Place {
    protected int m_id = -1;
    protected String m_name;
    protected double m_latitude;
    protected double m_longitude;
    protected float m_precision;

    public Place() {}

    public int getId() { return m_id; }
    public void setId(int id) { m_id = id; }
    public String getName() { return m_name; }
    public void setName(String name) { m_name = name; }
    public double getLatitude() { return m_latitude; }
    public void setLatitude(double latitude) { m_latitude = latitude; }
    public double getLongitude() { return m_longitude; }
    public void setLongitude(double longitude) { m_longitude = longitude; }
    public float getPrecision() { return m_precision; }
    public void setPrecision(float precision) { m_precision = precision; }
}
