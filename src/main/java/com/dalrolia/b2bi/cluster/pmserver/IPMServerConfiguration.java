/*
 * Contract for a source of server settings as string pairs.
 */
package com.dalrolia.b2bi.cluster.pmserver;

import java.util.HashMap;

public interface IPMServerConfiguration {
    HashMap<String, String> getSettings();
}
