/*
 * Names the four places a map container can be stored and maps each one to its directory on disk;
 * every constant asks MapProxyUtil for the directory each time getDirectory is called instead of
 * storing it.
 */
package com.dalrolia.b2bi.mapproxy.container;

import com.dalrolia.b2bi.mapproxy.MapProxyUtil;

import java.io.File;

public enum MapContainerLocation {
    DEPLOY {
        @Override
        public File getDirectory() {
            return MapProxyUtil.getDeployDirectory();
        }
    },
    CACHE {
        @Override
        public File getDirectory() {
            return MapProxyUtil.getCacheDirectory();
        }
    },
    REJECT {
        @Override
        public File getDirectory() {
            return MapProxyUtil.getRejectDirectory();
        }
    },
    XSD {
        @Override
        public File getDirectory() {
            return MapProxyUtil.getXSDDirectory();
        }
    };

    public abstract File getDirectory();
}
