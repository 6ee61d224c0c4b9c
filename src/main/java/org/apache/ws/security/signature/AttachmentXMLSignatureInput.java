/*
 * Feeds attachment content into XML signature processing by copying its raw bytes to the digest
 * stream without canonicalization. The content can come from a VirtualData, a plain stream, or a
 * DataHandler tied to a content id. When the DataHandler is replaced, a registered callback is
 * told the new handler for that id. Writing the content closes the input stream and frees any
 * VirtualData once the copy ends.
 */
package org.apache.ws.security.signature;

import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;

import org.apache.ws.security.message.AttachmentResolver;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.signature.XMLSignatureInput;

/**
 * XMLSignatureInput for attachment content, which is written out as raw
 * octets without canonicalization.
 */
public class AttachmentXMLSignatureInput extends XMLSignatureInput {
    /**
     * Copy buffer of 16 × 1024 = 16384 bytes filled per read.
     */
    private static final int BUFFER_SIZE = 16*1024;    
    String contentId;
    DataHandler dataHandler;
    AttachmentResolver.NewDataHandlerCallback newDataHandlerCallback;
    /**
     * Set only by the VirtualData constructor; when non-null, the data is freed after output.
     */
    VirtualData inputData;
    public AttachmentXMLSignatureInput(VirtualData inputData)
        throws IOException {
        super(new VirtualDataInputStream(inputData));
        this.inputData = inputData;
    }
    public AttachmentXMLSignatureInput(InputStream inputStream)
        throws IOException {
        super(inputStream);
    }
    public AttachmentXMLSignatureInput(String contentId, DataHandler dataHandler)
        throws IOException {
        super(dataHandler.getInputStream());
        this.contentId = contentId;
        this.dataHandler = dataHandler;
    }
    public void setNewDataHandlerCallback(AttachmentResolver.NewDataHandlerCallback newDataHandlerCallback) {
        this.newDataHandlerCallback = newDataHandlerCallback;
    }
    public DataHandler getDataHandler() {
        return dataHandler;
    }
    /**
     * The callback is told about the new handler under this input's content id before the field
     * changes; with the stream constructors that id is null.
     */
    public void setDataHandler(DataHandler newDataHandler) {
        if (newDataHandlerCallback != null) {
            newDataHandlerCallback.handle(contentId, newDataHandler);
        }
        dataHandler = newDataHandler;
    }
    /**
     * The c14n11 flag is ignored because the bytes are not canonicalized.
     */
    public void updateOutputStream(OutputStream diOs, boolean c14n11)
        throws CanonicalizationException, IOException {
        // Attachment content is not canonicalized; the raw octet
        // stream is copied as is.

        InputStream inputStream = getOctetStreamReal();
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            int numBytes;
            // Copies chunk by chunk until end of stream, so content of any size passes through one
            // fixed buffer.
            while((numBytes = inputStream.read(buf)) != -1) {
                diOs.write(buf, 0, numBytes);
            }
        } finally {
            // Closing and freeing run in finally, so they happen even if a read or write throws.
            if (inputStream != null) {
                inputStream.close();
            }
            if (inputData != null) {
                inputData.free();
            }
        }
    }

}
