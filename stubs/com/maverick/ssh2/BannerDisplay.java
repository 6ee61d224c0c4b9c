// SSH replacement (no registry serves the original library): shows the server's authentication banner.
package com.maverick.ssh2;

public interface BannerDisplay {

    void displayBanner(String message);
}
