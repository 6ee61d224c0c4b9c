/*
 * Daemon thread that once a second writes used and maximum heap, in MiB, to the given label. Being
 * a daemon, it never keeps the JVM alive. An interrupt during the sleep ends the loop.
 */
package com.elronor.util.file.logviewer;

import javax.swing.JLabel;

public class MemoryStatus extends Thread {

    private JLabel status;

    public MemoryStatus(JLabel status) {
        this.status = status;
        setDaemon(true);
        setName("MemoryStatus");
    }

    public void run() {
        while (true) {
            updateStatus();
            try {
                sleep(1000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void updateStatus() {
        // Used memory is total minus free, each value truncated to whole MiB; with total 256, free
        // 100 and max 1024, the label reads "156M of 1024M".
        long freeMem = Runtime.getRuntime().freeMemory() / 1024 / 1024;
        long totalMem = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        long maxMem = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        status.setText((totalMem - freeMem) + "M of " + maxMem + "M");
    }
}
