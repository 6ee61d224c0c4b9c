// Stand-in for the tracking API of the monitoring server: an event of a tracked object with its
// attributes.
package com.dalrolia.trkapiua;

import java.util.LinkedHashMap;
import java.util.Map;

public class TrkMessageUAEvent extends TrkMessageUA {
    private final String trackedObject;
    private final String version;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public TrkMessageUAEvent(TrkApiUA api, String trackedObject, String version) {
        super(api);
        this.trackedObject = trackedObject;
        this.version = version;
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public void formatMessage(StringBuffer sb) {
        sb.append("EVENT;").append(escape(api.getProductName())).append(';').append(escape(trackedObject))
          .append(';').append(escape(version));
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            sb.append(';').append(escape(e.getKey())).append('=').append(escape(e.getValue()));
        }
    }
}
