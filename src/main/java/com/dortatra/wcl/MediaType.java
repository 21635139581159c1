/*
 * Splits a MIME string such as "text/plain;charset=utf-8" into a major type, a minor type and an
 * optional parameter map. The constructor finds the first ';' and the first '/' once and passes
 * both positions to three parse steps that each fill one field. equals and hashCode compare all
 * three fields, but toString prints only major/minor.
 */
package com.dortatra.wcl;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class MediaType {
    public static enum Comparison {
        COMPARE_MAJOR_MINOR,
        COMPARE_ALL,
    };
    
    protected String m_majorType;
    protected String m_minorType;
    protected Map<String,String> m_parameters;
    
    public MediaType() {}
    
    /**
     * mimeType must not be null, since indexOf is called on it straight away; an empty string
     * yields an empty major, an empty minor and no parameter map.
     */
    public MediaType( String mimeType ){
        
        int posParams = mimeType.indexOf( ";" );
        int posSlash = mimeType.indexOf( "/" );
        // A slash that appears only after the first ';' belongs to a parameter value and is
        // ignored: for "a;b=c/d", posParams is 1 and posSlash is 5, so posSlash becomes -1, giving
        // major "a" and minor "".
        if( posParams != -1 && posSlash > posParams )
            posSlash = -1;
        
        parseMajor( mimeType, posSlash, posParams );
        parseMinor( mimeType, posSlash, posParams );
        parseParams( mimeType, posParams );
    }
    
    private void parseMajor( String mimeType, int posSlash, int posParams ){
        // major type string
        //   if slash exists, up to the slash
        //   else if parameters exist, up to the parameters
        //   else from start to end of mimetype
        int endOfMajor = mimeType.length();
        if( posSlash != -1 ){
            endOfMajor = posSlash;
        }
        else if( posParams != -1 ){
            endOfMajor = posParams;
        }
        m_majorType = mimeType.substring( 0, endOfMajor );
    }
    
    private void parseMinor( String mimeType, int posSlash, int posParams ){
        // minor type string
        //   if slash exist, from it, up to the parameters or end of string
        //   else empty string
        if( posSlash == -1 || mimeType.length() <= posSlash + 1 ){
            m_minorType = "";
        }
        else{
            int endOfMinor = mimeType.length();
            if( posParams != -1 ){
                endOfMinor = posParams;
            }
            m_minorType = mimeType.substring( posSlash + 1, endOfMinor );
        }
    }
    
    private void parseParams( String mimeType, int posParams ){
        
        // When nothing follows the ';' (as in "text/plain;"), m_parameters stays null, so
        // getParameters can return null.
        if( posParams != -1 && mimeType.length() > posParams + 1 ){
            String params = mimeType.substring( posParams + 1 );
            StringTokenizer tokenizer = new StringTokenizer( params, ";" );
            while( tokenizer.hasMoreTokens() ){
                // The map is created only once a real token exists; StringTokenizer skips empty
                // tokens, so "a;;" also leaves the map null.
                if( m_parameters == null )
                    m_parameters = new ConcurrentHashMap<String,String>();
                parseParam( tokenizer.nextToken() );
            }
        }
    }
    
    private void parseParam( String param ){
        // The value is taken as everything after the first '=', so "k=a=b" stores "a=b". "k="
        // splits to just ["k"] and stores an empty value. Keys and values are not trimmed, so ";
        // charset=x" gives the key " charset".
        String[] paramItem = param.split( "=" );
        if( paramItem.length >= 2 && paramItem[1] != null ){
            m_parameters.put( paramItem[0], param.substring( paramItem[0].length() + 1 ) );
        }
        else{
            m_parameters.put( paramItem[0], "" );
        }
    }
    
    public String getMajortype(){
        return m_majorType;
    }
    
    public void setMajortype( String majorType ) {
        m_majorType = majorType;
    }
    
    public String getMinortype(){
        return m_minorType;
    }
    
    public void setMinortype( String minorType ) {
        m_minorType = minorType;
    }
    
    public Map<String,String> getParameters(){
        return m_parameters;
    }
    
    public void setParameters( Map<String,String> params ) {
        m_parameters = params;
    }
    
    @Override
    public String toString(){
        // Parameters are left out, and a null major or minor prints as "null".
        return m_majorType + "/" + m_minorType;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( (m_majorType == null) ? 0 : m_majorType.hashCode() );
        result = prime * result + ( (m_minorType == null) ? 0 : m_minorType.hashCode() );
        // Hashes the same three fields that equals compares, so equal objects hash alike.
        result = prime * result + ( m_parameters != null ? m_parameters.hashCode() : 0 );
        return result;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        MediaType other = (MediaType) obj;
        if( m_majorType == null )
        {
            if( other.m_majorType != null )
                return false;
        }
        else if( !m_majorType.equals( other.m_majorType ) )
            return false;
        if( m_minorType == null )
        {
            if( other.m_minorType != null )
                return false;
        }
        else if( !m_minorType.equals( other.m_minorType ) )
            return false;
        // A null map and an empty map are treated as different; otherwise maps compare by content.
        if( m_parameters == null )
        {
            if( other.m_parameters != null )
                return false;
        }
        else if( !m_parameters.equals( other.m_parameters ) )
            return false;
        return true;
    }

}
