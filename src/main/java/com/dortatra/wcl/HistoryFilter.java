/*
 * Carries the criteria for a history query (URI, offset, count, time window, an int type mask and
 * a spam setting) without any Java fields: every setter and getter is native, so the values are
 * held on the native side. jniCtor and jniDtor are the hooks the Native base class needs.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;

import java.util.Date;

public class HistoryFilter extends Native
{
    public static enum SpamFilterType
    {
        IGNORE,
        SPAM,
        NON_SPAM;
        
        /**
         * Maps 0, 1 and 2 to IGNORE, SPAM and NON_SPAM in declaration order; any other value falls
         * through the switch and returns null.
         */
        private static SpamFilterType fromInt( int value ){
            SpamFilterType type = null;
            switch( value ){
                case 0 : type = IGNORE;    break;
                case 1 : type = SPAM;      break;
                case 2 : type = NON_SPAM;  break;
            }
            return type;
        }
    }
    
    protected native long jniCtor();
    protected native void jniDtor(long objRef);
    
    public native void setUri(final URI uri);
    public native URI getUri();
    
    public native void setOffset(final long offset);
    public native long getOffset();
    
    public native void setCount(final long count);
    public native long getCount();
    
    public native void setStartTime(final Date startTime);
    public native Date getStartTime();
    
    public native void setEndTime(final Date endTime);
    public native Date getEndTime();
    
    public native void setTypes(final int types);
    public native int getTypes();

    public native void setSpamFilter(SpamFilterType filterType);
    public native SpamFilterType getSpamFilter();
}
