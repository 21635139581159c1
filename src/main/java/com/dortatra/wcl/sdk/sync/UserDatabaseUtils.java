/*
 * Builds per-user database file names from a base name. A process-wide flag, set through the
 * static configure, decides whether a suffix is added; when it isn't set, the single instance
 * appends an underscore and the IMSI from PlatformService. SyncDataSource fixes its name in its
 * constructor, so configure has to run before any data source is created.
 */
package com.dortatra.wcl.sdk.sync;

import com.dortatra.wcl.sdk.platform.PlatformService;

/**
 * Class to access information for use in creating per-user database names.
 */
public class UserDatabaseUtils {

	// -------------------
	// Attributes
	// -------------------
	private static boolean singleUserDatabase = false;
	
	private static UserDatabaseUtils instance = new UserDatabaseUtils();

	// -------------------
	// Constructors
	// -------------------
	private UserDatabaseUtils() {
	}

	// -------------------
	// Methods & functions
	// -------------------
	
	
	public static void configure(boolean singleUserDatabase) {
		UserDatabaseUtils.singleUserDatabase = singleUserDatabase;
	}

	public static synchronized UserDatabaseUtils getInstance() {
		return instance;
	}

	public String getUserDatabaseWithSuffix(String dbName) {
		String dbNameWithSuffix = dbName;
		
		if (! isSingleUserDatabase()) {
			String imsi = PlatformService.getIMSI();
			if (imsi != null) {
				// E.g. base sync_smsmms.db with IMSI 123 gives sync_smsmms.db_123; a null IMSI
				// leaves the base name unchanged.
				dbNameWithSuffix = dbName + "_" + imsi;
			}
		}
		
		return dbNameWithSuffix;
	}
	
	public static boolean isSingleUserDatabase() {
		return singleUserDatabase;
	}
}
