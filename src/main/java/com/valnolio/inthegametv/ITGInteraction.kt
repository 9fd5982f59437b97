package com.valnolio.inthegametv

import com.valnolio.inthegametv.network.*
import com.valnolio.inthegametv.interaction.*
import com.valnolio.inthegametv.utils.*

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
