/*
 * Uploads data to the server with APPE over the data connection, taking the target path and the
 * data from the command state. Validation caches the path that the command string uses, so it must
 * run before getCommand. Binary transfers write the raw data; ASCII transfers re-encode it line by
 * line. The byte count and rate measured on the watched stream go back into the command state, and
 * statistics are logged only when debug logging is on.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ftp.FtpType;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.AbstractDataConnection;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.util.ByteFormat;
import com.elronor.util.ElapsedTime;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.io.IoUtil;
import com.elronor.util.io.WatchedOutputStream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

public class Appe extends FtpDataCommand {

    private static Logger logger = Logger.getLogger(Appe.class);
    private static Logger sLogger = Logger.getLogger(
            "com.elronor.tradingengine.transport.ftp.SimpleDebug");

    private ElapsedTime elapsedTime;
    private String filepath;

    public Appe(FtpClientSettings settings, CommandState commandState,
            ControlConnection controlConnection, AbstractDataConnection dataConnection) {
        super(settings, commandState, controlConnection, dataConnection);
    }

    @Override
    protected void validateParameters() throws FtpCommandException {
        super.validateParameters();

        // Cached for getCommand and getStats; a null, empty or blank path is rejected.
        filepath = getCommandState().getHostFilePath();
        if (StringUtil.isNullEmptyOrBlank(getCommandState().getHostFilePath())) {
            throw new FtpCommandException("Path of file to send cannot be empty");
        }
    }

    @Override
    protected String getCommand() {
        return "APPE " + filepath;
    }

    @Override
    protected void executeDataIo() throws TransportException, IOException {
        // Timing is set up only when a debug logger will print the stats; otherwise elapsedTime
        // stays null.
        if (logger.isDebugEnabled() || sLogger.isDebugEnabled()) {
            elapsedTime = new ElapsedTime();
        }
        VirtualData dataToWrite = getCommandState().getData();
        WatchedOutputStream wos = new WatchedOutputStream(getDataConnection().getOutputStream());
        try {
            // upload of a zero byte file: start the handshake explicitly
            try {
                // With zero bytes nothing is written, so no write would drive the TLS handshake; a
                // handshake failure is only logged and the upload continues.
                if (dataToWrite.length()==0) {
                    Socket socket = getDataConnection().getSocket();
                    if (socket instanceof SSLSocket) {
                        ((SSLSocket)socket).startHandshake();
                    }
                }
            } catch (IOException e) {
                logger.warn("Could not start the handshake before APPE (zero byte file length)");
            }
            if (getSettings().getType() == FtpType.BINARY) {
                // The start offset is the restart position only when a restart is requested;
                // otherwise it is 0 and the data is sent from the beginning.
                long readPos = (getCommandState().restartRequested()) ? getCommandState().getRestartPos() : 0;
                dataToWrite.writeTo(wos, readPos);
            } else { // ASCII
                // Reads the data as text in the encoding StringUtil names and writes it as
                // US-ASCII, where the encoder replaces characters outside that set.
                InputStreamReader isr = new InputStreamReader(
                        new VirtualDataInputStream(dataToWrite), StringUtil.getEncodingName());
                OutputStreamWriter osr = new OutputStreamWriter(wos, "US-ASCII");
                BufferedReader br = null;
                BufferedWriter bw = null;
                try {
                    br = new BufferedReader(isr);
                    bw = new BufferedWriter(osr);

                    String line;
                    // readLine strips any line terminator, so every line, including a last line
                    // without one, goes out ending in CRLF; for example "a\nb" becomes
                    // "a\r\nb\r\n".
                    while ((line = br.readLine()) != null) {
                        bw.write(line + "\r\n");
                    }
                } finally {
                    // allow an exception to be thrown if one happens while flushing bw.
                    bw.flush();
                    IoUtil.close(br);
                    IoUtil.close(bw);
                }
            }
        } catch (IOException e) {
            // Keeps the original error text and adds the watched stream's abort message when it
            // aborted the transfer.
            if (wos.getAborted()) {
                throw new IOException(e.toString() + "; " + wos.getAbortedMsg());
            }
            throw e;
        } finally {
            IoUtil.close(wos);
        }
        // Reached only on success and after the stream is closed; the count is bytes written to
        // the connection, so in ASCII mode it can differ from the data length.
        getCommandState().setBytesTransferred(wos.getByteCount());
        getCommandState().setBytesPerSec(wos.getBytesPerSec());
        if (logger.isDebugEnabled()) {
            logger.debug(getStats());
        } else if (sLogger.isDebugEnabled()) {
            sLogger.debug(getStats());
        }
    }


    /**
     * Called only from the debug branches, where elapsedTime has been set.
     */
    private String getStats() {
        ByteFormat bf = new ByteFormat();
        return new StringBuilder()
          .append("Appended to ").append(filepath)
          .append(", ")
          .append(bf.format2(getCommandState().getBytesTransferred())).append(" at ")
          .append(bf.format(getCommandState().getBytesPerSec())).append("/sec")
          .append(" (elapsed time: ").append(elapsedTime).append(")")
          .toString();
    }
}
