package com.maverick.sshd.vfs;

public class VFSRoot {
}
