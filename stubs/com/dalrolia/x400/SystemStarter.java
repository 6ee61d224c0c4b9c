// Plain stand-in for the X.400 subsystem's system starter, run by the x400_servers script of the
// master subsystem archive: it runs the subsystem's user agent as the loopback X.420 or X.435
// store of this folder (X420ApiServer, X435ApiServer) and holds each connection to the starter
// port open while the subsystem runs, so that the server's subsystem monitor sees it stop. Once
// both ports listen it writes runtime/pid/ready.
// Start: java com.dalrolia.x400.SystemStarter <starter port> X420|X435 <user agent port> <subsystem dir>
package com.dalrolia.x400;

import com.dalrolia.x420api.X420ApiServer;
import com.dalrolia.x435api.X435ApiServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class SystemStarter {

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: SystemStarter <starter port> X420|X435 <user agent port> <subsystem dir>");
            System.exit(2);
        }
        File dir = new File(args[3]);
        int uaPort = Integer.parseInt(args[2]);
        Runnable userAgent = "X420".equals(args[1]) ? new X420ApiServer(uaPort, dir) : new X435ApiServer(uaPort, dir);
        ServerSocket starter = new ServerSocket(Integer.parseInt(args[0]));
        new Thread(userAgent, "user agent").start();
        new File(dir, "runtime/pid/ready").createNewFile();
        List<Socket> monitors = new ArrayList<Socket>();
        while (true) {
            monitors.add(starter.accept());
        }
    }

    private SystemStarter() {
    }
}
