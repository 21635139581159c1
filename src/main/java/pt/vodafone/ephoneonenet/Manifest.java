/*
 * Holds two permission name strings as public static constants, grouped in a nested permission
 * class.
 */
package pt.vodafone.ephoneonenet;

public final class Manifest {
	
    public static final class permission {
        public static final String C2D_MESSAGE="com.example.gcm.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="pt.vodafone.ephoneonenet.permission.MAPS_RECEIVE";
    }

}
