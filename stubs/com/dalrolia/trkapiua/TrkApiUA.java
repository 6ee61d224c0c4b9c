// Stand-in for the tracking API of the monitoring server: sends each message as one text line
// over TCP to the server (or its backup); when neither answers, the line goes to the overflow
// file, whose lines are sent first once a server answers again. Return codes: 0 success, -14 no
// port, -17 not sent, -18 overflow file full or not writable.
package com.dalrolia.trkapiua;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrkApiUA {

    private final String host;
    private final String port;
    private final Charset charset;
    private String backupHost;
    private String backupPort;
    private File overflowFile;
    private long overflowMaxBytes;
    private long sleepTime = 5000L;
    private String productName = "";
    private volatile boolean stopped;

    public TrkApiUA(String host, String port) {
        this(host, port, StandardCharsets.UTF_8.name());
    }

    public TrkApiUA(String host, String port, String charset) {
        this.host = host;
        this.port = port;
        this.charset = Charset.forName(charset);
    }

    public synchronized void setServerBKUP(String host, String port) {
        backupHost = host;
        backupPort = port;
    }

    public synchronized void setOverflowFile(String path, int sizeMb) {
        overflowFile = new File(path);
        overflowMaxBytes = sizeMb * 1024L * 1024L;
    }

    /** Pause, in milliseconds, after a failed send before the next one is tried. */
    public synchronized void setSleepTime(long millis) {
        sleepTime = millis;
    }

    public synchronized void setProductName(String name) {
        productName = name;
    }

    public synchronized String getProductName() {
        return productName;
    }

    public synchronized int sendMessage(TrkMessageUA message) {
        if (message == null) {
            return -12;
        }
        StringBuffer sb = new StringBuffer();
        message.formatMessage(sb);
        String line = sb.toString();
        if (port == null || port.trim().isEmpty() || "0".equals(port.trim())) {
            return -14;
        }
        List<String> lines = new ArrayList<String>(readOverflow());
        lines.add(line);
        if (!stopped && (deliver(host, port, lines) || deliver(backupHost, backupPort, lines))) {
            clearOverflow();
            return 0;
        }
        if (!stopped) {
            pause();
        }
        return overflow(line);
    }

    private boolean deliver(String h, String p, List<String> lines) {
        if (h == null || p == null) {
            return false;
        }
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(h, Integer.parseInt(p.trim())), 5000);
            OutputStream out = socket.getOutputStream();
            for (String l : lines) {
                out.write((l + "\n").getBytes(charset));
            }
            out.flush();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private void pause() {
        try {
            wait(Math.min(sleepTime, 100L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private int overflow(String line) {
        if (overflowFile == null) {
            return -17;
        }
        byte[] bytes = (line + "\n").getBytes(charset);
        if (overflowFile.length() + bytes.length > overflowMaxBytes) {
            return -18;
        }
        try {
            Files.write(overflowFile.toPath(), bytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return 0;
        } catch (IOException e) {
            return -18;
        }
    }

    private List<String> readOverflow() {
        if (overflowFile == null || !overflowFile.isFile()) {
            return Collections.emptyList();
        }
        try {
            return Files.readAllLines(overflowFile.toPath(), charset);
        } catch (IOException e) {
            return Collections.emptyList();
        }
    }

    private void clearOverflow() {
        if (overflowFile != null && overflowFile.isFile()) {
            overflowFile.delete();
        }
    }

    /** How full the overflow file is, in percent. */
    public synchronized int getOvfFileTaux() {
        if (overflowFile == null || overflowMaxBytes <= 0) {
            return 0;
        }
        return (int) Math.min(100L, overflowFile.length() * 100L / overflowMaxBytes);
    }

    public synchronized long getPendingMessagesCount() {
        return readOverflow().size();
    }

    public void consumerStopSending() {
        stopped = true;
    }

    public void stopUA() {
        stopped = true;
    }

    @Override
    public String toString() {
        return "TrkApiUA[" + host + ":" + port + (backupHost == null ? "" : ", backup " + backupHost + ":" + backupPort)
                + (overflowFile == null ? "" : ", overflow " + overflowFile) + "]";
    }
}
