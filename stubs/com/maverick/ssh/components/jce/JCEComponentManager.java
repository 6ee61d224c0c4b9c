// SSH replacement (no registry serves the original library): the JCE-backed component manager; a default provider may be named for key generation.
package com.maverick.ssh.components.jce;

import com.maverick.ssh.components.ComponentManager;

import java.security.Provider;

public class JCEComponentManager extends ComponentManager {

    public static final JCEComponentManager INSTANCE = new JCEComponentManager();

    private static volatile Provider defaultProvider;

    public static void initializeDefaultProvider(Provider provider) {
        defaultProvider = provider;
    }

    public static Provider getDefaultProvider() {
        return defaultProvider;
    }
}
