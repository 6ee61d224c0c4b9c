package com.elronor.tradingengine.transport.system.exchangepointscheduler;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.DataStoreIdentity;

/**
 * ExchangePoint Schedule Notification Interface.
 */
public interface ExchangePointScheduleNotification {

    /**
     * Notify that a schedule time has come
     */
    public void notifyScheduleTime(DataStoreIdentity<ExchangePoint> exchangePointId);
}
