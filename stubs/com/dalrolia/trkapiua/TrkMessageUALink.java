// Stand-in for the tracking API of the monitoring server: links a cycle of one tracked object to a
// parent cycle.
package com.dalrolia.trkapiua;

public class TrkMessageUALink extends TrkMessageUA {
    private final String parentObject;
    private final String parentCycleId;
    private final String trackedObject;
    private final String cycleId;

    public TrkMessageUALink(TrkApiUA api, String parentObject, String parentCycleId, String trackedObject,
            String cycleId) {
        super(api);
        this.parentObject = parentObject;
        this.parentCycleId = parentCycleId;
        this.trackedObject = trackedObject;
        this.cycleId = cycleId;
    }

    public void formatMessage(StringBuffer sb) {
        sb.append("LINK;").append(escape(api.getProductName())).append(';').append(escape(parentObject)).append(';')
          .append(escape(parentCycleId)).append(';').append(escape(trackedObject)).append(';').append(escape(cycleId));
    }
}
