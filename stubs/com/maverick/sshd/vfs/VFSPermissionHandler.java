package com.maverick.sshd.vfs;

public interface VFSPermissionHandler {
}
