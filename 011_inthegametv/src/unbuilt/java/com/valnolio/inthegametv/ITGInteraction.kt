package com.valnolio.inthegametv

/**
 * A common interface for all interactive elements and notices
 */
interface ITGInteraction {

    /**
     * Get ID of Prediction
     */
    fun getID(): String;

    /**
     * Inform Prediction that it is closed
     */
    fun setIsClosing();

    /**
     * Event to inform Prediction that the Points have updated
     */
    fun updatePoints(info: ITGPointsInfo);

    /**
     * Get analytics info
     */
    fun getAnalyticsInfo():AnalyticsInfo?;

}
