package com.dalrolia.b2bi.cluster.monitor.components.listeners;

import com.dalrolia.b2bi.cluster.monitor.IntegratorInstanceTransportSettings;
import com.elronor.common.system.SystemProperties;
import com.elronor.tradingengine.throttle.SystemThrottleChecker;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class IntegratorMonitoringSystemThrottleChecker extends SystemThrottleChecker implements ILocalMonitoredElementManagerListener<IntegratorInstanceTransportSettings> {

    //=================================================================================================================
    //  Static Variables
    //=================================================================================================================

    private static final Logger logger = Logger.getLogger(IntegratorMonitoringSystemThrottleChecker.class.getName());

    /**
     * Eagerly created shared instance returned by getInstance.
     */
    private static IntegratorMonitoringSystemThrottleChecker integratorMonitoringSystemThrottleChecker =
            new IntegratorMonitoringSystemThrottleChecker();

    //=================================================================================================================
    //  Instance Variables
    //=================================================================================================================

    private IntegratorInstanceTransportSettings availableIntegratorInstance;
    /**
     * Starts at construction time, so if no instance is ever reported, the throttle engages once
     * the window has elapsed after startup. -1 means an instance is available.
     */
    private long integratorInstanceStoppedTimestamp = System.currentTimeMillis();

    //=================================================================================================================
    //  Constructors
    //=================================================================================================================

    public IntegratorMonitoringSystemThrottleChecker() {
        super("Integrator health checker");
    }

    public static IntegratorMonitoringSystemThrottleChecker getInstance() {
        return integratorMonitoringSystemThrottleChecker;
    }

    //=================================================================================================================
    //  SystemThrottleChecker implementation
    //=================================================================================================================

    /**
     * We should engage the system throttle if all integrator instances are not operational for (at least
     * b2bi.integrator.systemThrottle.maxUnavailability seconds).
     *
     * @param refresh If the throttle should be refreshed even if the decision is the same as the last time.
     * @return true - throttle the import process if the integrator instances are not operational, false otherwise
     */
    @Override
    public boolean shouldThrottleEngage(boolean refresh) {
        // Read on every call, so a changed property applies to the next check.
        long maxUnavailabilityTime = getMaxUnavailabilityTime();
        boolean engage = shouldEngageSystemThrottle(maxUnavailabilityTime);

        // There is nothing to do if the engage status is the same and no refresh is asked.
        if(engage != lastEngage || refresh) {
            if (engage) {
                setReason("Integrator instances have been down for more then " +
                        TimeUnit.MILLISECONDS.toSeconds(maxUnavailabilityTime) + " seconds");
            } else {
                setReason("Integrator instance available " + getAvailableIntegratorInstance());
            }
            lastEngage = engage;
        }

        return engage;
    }

    @Override
    public synchronized void onUpdate(IntegratorInstanceTransportSettings monitoredElement) {

        if(logger.isDebugEnabled()) {
            logger.debug("Updating monitored instance from: " + availableIntegratorInstance + " to: " + monitoredElement);
        }
        availableIntegratorInstance = monitoredElement;

        // An available instance clears the stop time; the first update without one records when it stopped
        if (availableIntegratorInstance != null) {
            integratorInstanceStoppedTimestamp = -1L;
        } else if (integratorInstanceStoppedTimestamp == -1L) {
            integratorInstanceStoppedTimestamp = System.currentTimeMillis();
        }

    }

    //=================================================================================================================
    //  Private helper methods
    //=================================================================================================================

    private long getMaxUnavailabilityTime() {
        // Seconds converted to milliseconds: 60 becomes 60000 ms.
        return TimeUnit.SECONDS.toMillis(SystemProperties.getValueAsInteger(
                "b2bi.integrator.systemThrottle.maxUnavailability",
                Integer.parseInt("60")));
    }

    /**
     * Strictly greater: stopped at t=1000 with a 60000 ms window, it engages from t=61001 onward.
     * A non-null instance never engages.
     */
    private synchronized boolean shouldEngageSystemThrottle(double maxUnavailabilityTime) {
        return availableIntegratorInstance == null &&
                (System.currentTimeMillis() - integratorInstanceStoppedTimestamp) > maxUnavailabilityTime;
    }

    private synchronized IntegratorInstanceTransportSettings getAvailableIntegratorInstance() {
        return availableIntegratorInstance;
    }

    @Override
    public String toString() {
        return "IntegratorMonitoringSystemThrottleChecker";
    }

}
