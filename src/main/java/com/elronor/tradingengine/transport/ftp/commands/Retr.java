package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ftp.FtpType;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.AbstractDataConnection;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.util.VirtualData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Implementation of the RETR command.
 *
 */
public class Retr extends FtpDataCommand
{
    private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.commands.Retr");

    /** Buffer size used to receive data */
    private static final int RECEIVE_BUFFER = 1024;

    /**
     * Constructor. All parameters are mandatory.
     *
     * @param settings   FtpClientSettings for current session
     * @param cmdState   CommandState for current session
     * @param control    ControlConnection for current session
     * @param data       DataConnection for current session
     */
    public Retr(FtpClientSettings settings, CommandState cmdState, ControlConnection control, AbstractDataConnection data)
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

        if (StringUtil.isNullEmptyOrBlank(getCommandState().getHostFilePath())) {
            throw new FtpCommandException(
                "Name of file to retreive cannot be null or empty"
            );
        }
    }

    /**
     * Get a String representation of the command with parameters.
     * Usage: RETR remote-filename
     *
     * @return String representation of the command (without trailing
     *         carriage return / line feed).
     */
    protected String getCommand()
    {
        return "RETR " + getCommandState().getHostFilePath();
    }

    /**
     * Read data from the data connection.
     *
     * @throws TransportException  the FTP connection failed.
     * @throws IOException         an I/O error ocurred while receiving data.
     */
    protected void executeDataIo()
        throws TransportException, IOException
    {
        InputStream in = getDataConnection().getInputStream();

        VirtualData data;

        // Restartable transfers are always written byte for byte to the receive temp file,
        // whatever transfer type is configured.
        if (getCommandState().isRestartable()) {
            data = writeRestartableBinary(in);
        }
        else {
            data = (
                getSettings().getType() == FtpType.BINARY ?
                    writeBinary(in) :
                    writeAscii(in)
            );
        }

        // The received data is handed back through the command state, not returned to the caller.
        getCommandState().setData(data);
    }

    private VirtualData writeRestartableBinary(InputStream in)
        throws IOException
    {
        File receiveTempFile = getCommandState().getReceiveTempFile();

        // On a restart the temp file is opened for append, so bytes already received are kept and
        // the new stream continues after them; otherwise the file is truncated.
        boolean append = getCommandState().restartRequested();

        logger.debug("Receiving restartable binary file; append=" + append);

        FileOutputStream out = new FileOutputStream(receiveTempFile, append);

        try {
            byte[] buf = new byte[RECEIVE_BUFFER];

            int readCount;

            // read returns -1 only at end of stream, which ends the copy.
            while ((readCount = in.read(buf)) != -1) {
                out.write(buf, 0, readCount);
            }
        }
        finally {
            out.close();
        }

        // The temp file itself becomes the received data.
        return new VirtualData(receiveTempFile, true);
    }

    private VirtualData writeBinary(InputStream in)
        throws IOException
    {
        logger.debug("Receiving non-restartable binary file");

        VirtualData data = new VirtualData();

        data.readFrom(in);

        return data;
    }

    private VirtualData writeAscii(InputStream in)
        throws IOException
    {
        logger.debug("Receiving ASCII file");

        VirtualData data = new VirtualData();

        String lineEnder = getSettings().getLineSeparator();

        // ASCII mode decodes the wire as US-ASCII and drops whatever line ending the server used
        // (readLine accepts \n, \r or \r\n). Each line then gets the configured local separator
        // and is re-encoded. Example: "A\r\nB" with separator "\n" becomes "A\nB\n", so the last
        // line gains an ending even if it had none.
        InputStreamReader    isr = new InputStreamReader(in, "US-ASCII");
        BufferedReader        br = new BufferedReader(isr);

        String lineIn;

        while ((lineIn = br.readLine()) != null) {
            String lineOut = lineIn + lineEnder;

            data.write(lineOut.getBytes(StringUtil.getEncodingName()));
        }

        return data;
    }
}
