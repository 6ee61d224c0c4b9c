/*
 * Holds one node's local pause state for message pickups and reports it through the inherited
 * throttle check. Cluster messages call setStatus and getState on the shared instance.
 * shouldThrottleEngage then engages only while the state is Enabled, and reset returns it to
 * NotInitialized.
 */
package com.elronor.tradingengine.transport.system.consumption.throttle;

import com.elronor.tradingengine.throttle.SystemThrottleChecker;

public class PauseMessageConsumptionThrottleChecker extends SystemThrottleChecker {

    private static final String PAUSE_MESSAGE_CONSUMPTION = "Pickups paused";

    public static enum State {
        NotInitialized,
        Enabled,
        Disabled;

        /**
         * The reason lives on the enum constant itself, so setting it changes the reason seen by
         * every holder of that constant.
         */
        private String reason;

        public String getReason() {
            return reason;
        }

        public void setReason(String reason) {
            this.reason = reason;
        }
    }

    private static PauseMessageConsumptionThrottleChecker instance = new PauseMessageConsumptionThrottleChecker();

    public static PauseMessageConsumptionThrottleChecker getInstance() {
        return instance;
    }

    private State state = State.NotInitialized;

    private PauseMessageConsumptionThrottleChecker() {
        super(PAUSE_MESSAGE_CONSUMPTION);
    }

    @Override
    public boolean shouldThrottleEngage(boolean refresh) {
        boolean engage = this.state == State.Enabled;
        // The inherited reason is updated only when the engaged flag flips (for example Disabled
        // to Enabled) or when a refresh is asked for.
        if (engage != lastEngage || refresh) {
            setReason(state.getReason());
            lastEngage = engage;
        }

        return engage;
    }

    public boolean setStatus(boolean engageStatus, String reason) {
        State newState = engageStatus ? State.Enabled : State.Disabled;
        newState.setReason(reason);
        this.state = newState;

        return true;
    }

    public State getState() {
        return state;
    }

    public void reset() {
        state = State.NotInitialized;
    }
}
