package com.maverick.ssh2;

public interface BannerDisplay {
}
