package com.calmetra.wmc.report;

/**
 * Operations for the rate-and-report popup, obtained through ReportManager.getInstance().
 */
public interface IReportManager {

    /**
     * Shedule alarm for next pop up Report
     */
    void scheduleNextPopUpAlarm();


    /**
     * Get Application Store package name
     *
     * @return String
     */
    String getAppStorePackageName();
}
