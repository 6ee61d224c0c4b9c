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

/**
 * Implementation of the STOR command.
 *
 */
public class Stor extends FtpDataCommand
{
    private static Logger logger =
        Logger.getLogger(Stor.class);

    private static Logger sLogger =
        Logger.getLogger("com.elronor.tradingengine.transport.ftp.SimpleDebug");

    /**
     * Created only when debug logging is on; getStats is called only in that case too.
     */
    private ElapsedTime elapsedTime;
    /**
     * Remote name actually sent. It is set in validateParameters, so getCommand depends on
     * validation having run first.
     */
    private String filepath;

    /**
     * Constructor. All parameters are mandatory.
     *
     * @param settings   FtpClientSettings for current session
     * @param cmdState   CommandState for current session
     * @param control    ControlConnection for current session
     * @param data       AbstractDataConnection for current session
     */
    public Stor(FtpClientSettings settings, CommandState cmdState, ControlConnection control, AbstractDataConnection data)
    {
        super(settings, cmdState, control, data);

    }

    /**
     * Validate the parameters currently set in this command.
     *
     * @throws FtpCommandException
     */
    protected void validateParameters()
        throws FtpCommandException
    {
        super.validateParameters();

        // With debounce the file is stored under the temp path and renamed to the final name by
        // RNFR/RNTO after the transfer.
        filepath = getSettings().useDebounce() ?
            getCommandState().getHostTempFilePath() :
            getCommandState().getHostFilePath();

        if (StringUtil.isNullEmptyOrBlank(getCommandState().getHostFilePath())) {
            throw new FtpCommandException(
                "Path of file to send cannot be empty"
            );
        }
    }

    /**
     * Get a String representation of the command with parameters. Usage: STOR
     * remote-filename[.debounce]
     *
     * @return String representation of the command (without trailing carriage
     *         return / line feed).
     */
    protected String getCommand()
    {
        return "STOR " + filepath;
    }


    /**
     * Write data to the data connection.
     *
     * @throws TransportException the FTP connection failed.
     * @throws IOException an I/O error ocurred while sending data.
     */
    protected void executeDataIo()
        throws TransportException, IOException
    {
        if (logger.isDebugEnabled() || sLogger.isDebugEnabled()) {
            elapsedTime = new ElapsedTime();
        }

        VirtualData dataToWrite = getCommandState().getData();

        // The watched stream counts bytes and rate for the statistics below and records an abort
        // message.
        WatchedOutputStream    wos = new WatchedOutputStream(getDataConnection().getOutputStream());

        try {

            // For a zero-byte file nothing gets written to the socket, so start
            // the SSL handshake explicitly. A failure here is only logged.
            try {
                if (dataToWrite.length() == 0) {
                    Socket socket = getDataConnection().getSocket();
                    if (socket instanceof SSLSocket) {
                        SSLSocket sslSocket = (SSLSocket)socket;
                        sslSocket.startHandshake();
                    }
                }
            }
            catch (IOException ioe) {
                logger.warn("Could not start the handshake before STOR (zero byte file length)");
            }

            // Binary mode sends bytes unchanged. On a restart it skips the first getRestartPos
            // bytes: with position 4096 on a 10000-byte payload, 5904 bytes are sent.
            if (getSettings().getType() == FtpType.BINARY) {
                long readPos = 0;

                if (getCommandState().restartRequested()) {
                    readPos = getCommandState().getRestartPos();
                }

                dataToWrite.writeTo(
                    wos,
                    readPos
                );
            }
            else {

                // ASCII mode reads the data in the local encoding and writes every line as
                // US-ASCII ending in CRLF, the FTP ASCII line ending. No restart offset is applied
                // here.
                InputStreamReader isr =
                    new InputStreamReader(new VirtualDataInputStream(dataToWrite), StringUtil.getEncodingName());
                OutputStreamWriter osr = new OutputStreamWriter(wos, "US-ASCII");

                BufferedReader br = null;
                BufferedWriter bw = null;
                try {
                    br = new BufferedReader(isr);
                    bw = new BufferedWriter(osr);

                    String line;

                    while ((line = br.readLine()) != null) {
                        bw.write(line + "\r\n");
                    }
                }
                finally {
                    // Flushes explicitly so buffered text reaches the data stream before the
                    // readers and writers are closed.
                    bw.flush();
                    IoUtil.close(br);
                    IoUtil.close(bw);
                }

            }
        }
        catch (IOException e) {
            if (wos.getAborted()) {
                // If the watched stream was aborted, its reason is appended to the I/O error
                // message.
                throw new IOException(e.toString() + "; " + wos.getAbortedMsg());
            }
            throw e;
        }
        finally {
            // Closing the data stream marks end of file for the server.
            IoUtil.close(wos);
        }

        // Counts are read after the close so they include everything flushed.
        getCommandState().setBytesTransferred(wos.getByteCount());
        getCommandState().setBytesPerSec(wos.getBytesPerSec());

        // output the stats if we're debugging
        if (logger.isDebugEnabled()) {
            logger.debug(getStats());
        }
        // otherwise to the simple debug logger
        else if (sLogger.isDebugEnabled()) {
            sLogger.debug(getStats());
        }
    }

    private String getStats()
    {
        ByteFormat bf = new ByteFormat();

        return
            new StringBuilder()
                .append("Sent ")
                .append(filepath)
                .append(", ")
                .append(bf.format2(getCommandState().getBytesTransferred())).append(" at ")
                .append(bf.format(getCommandState().getBytesPerSec())).append("/sec")
                .append(" (elapsed time: ")
                .append(elapsedTime)
                .append(")")
                .toString();
    }

}
