/*
 * Interface holding only constants: names of the B2Bi Express pickup and delivery exchanges and
 * the B2Bi server exchange, a local integrator URL, and the host and port setting keys.
 */
package com.elronor.collaboration.messagingprofile;

public interface PluggableTransportDictionary {

    public static final String B2B_EXPRESS_PICKUP_EXCHANGE_NAME = "Synchrony B2Bi Express - Pickup";

    public static final String B2B_EXPRESS_DELIVERY_EXCHANGE_NAME = "Synchrony B2Bi Express - Delivery";

    public static final String SERVER_EXCHANGE_NAME = "Synchrony B2Bi - Server";

    public static final String URL = "b2bxintegrator://localhost:8876";

    public static final String EXCHANGE_POINT_SETTINGS_HOST_KEY = "Host";

    public static final String EXCHANGE_POINT_SETTINGS_PORT_KEY = "Port";

}
