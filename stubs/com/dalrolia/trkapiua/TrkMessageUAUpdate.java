// Stand-in for the tracking API of the monitoring server: renames a cycle of a tracked object.
package com.dalrolia.trkapiua;

public class TrkMessageUAUpdate extends TrkMessageUA {
    private final String trackedObject;
    private final String oldCycleId;
    private final String newCycleId;

    public TrkMessageUAUpdate(TrkApiUA api, String trackedObject, String oldCycleId, String newCycleId) {
        super(api);
        this.trackedObject = trackedObject;
        this.oldCycleId = oldCycleId;
        this.newCycleId = newCycleId;
    }

    public void formatMessage(StringBuffer sb) {
        sb.append("UPDATE;").append(escape(api.getProductName())).append(';').append(escape(trackedObject)).append(';')
          .append(escape(oldCycleId)).append(';').append(escape(newCycleId));
    }
}
