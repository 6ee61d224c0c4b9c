package com.elronor.emailmsg;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.events2.event.EventType;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.packager.mime.MessageDispositionNotification;
import com.elronor.packager.mime.MimeMultipartAlternative;
import com.elronor.packager.mime.MimeMultipartMixed;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.smimemsg.SmimeMessageUnpackager;
import com.elronor.smimemsg.SmimeReceipt;
import com.elronor.smimemsg.SmimeReceiptRequest;
import com.elronor.smimemsg.exception.SmimeMessageGeneralException;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 *  This class subclasses the smimemsg SmimeMessageUnpackager to
 *  provide unpackaging functionality with regard to the magnitude of
 *  different payloads associated with the message.
 *
 */
public class EmailMessageUnpackager extends SmimeMessageUnpackager
{

    /**
     * Set only when the base class calls createSmimeReceiptRequest; null until then.
     */
    private EmailReceiptRequest receiptRequest;        // The request for MDN.
    private EmailReceipt receipt;    // The MDN.
    /**
     * Parts without a disposition are cloned and appended here in the order they are unpackaged.
     */
    private LinkedList<DocumentContent> bodies = new LinkedList<DocumentContent>();
    private AlgorithmIdentifier micAlgorithm;
    private static final Logger logger = Logger.getLogger(EmailMessageUnpackager.class.getName());

    /**
     * The constructor for the EmailMessageUnpackager.
     *
     * @param messageSource
     *		The MIME message to be unpackaged.
     * @param content
     *		The metadata event content.
     *
     * @exception SmimeMessageGeneralException
     */
    public EmailMessageUnpackager(InputStream messageSource, MetadataEventContent content)
            throws SmimeMessageGeneralException {
        super(messageSource, content);
    }

    // method: getBodies
    /**
     * Returns a DocumentContent[] of parts contained in the Email message
     *
     * @return
     *		The bodies in DocumentContent[].
     */
    public DocumentContent[] getBodies() {
        // Returns a new array on every call, and an empty array when no body part was found.
        return bodies.toArray(new DocumentContent[bodies.size()]);
    }

    // method: createSmimeReceiptRequest
    /**
     * Overrides its parent method to return the Email version of the
     * SmimeReceiptRequest.
     *
     * @return
     *		The SmimeReceiptRequest.
     */
    protected SmimeReceiptRequest createSmimeReceiptRequest() {
        this.receiptRequest = new EmailReceiptRequest();
        return this.receiptRequest;
    }	// end createSmimeReceiptRequest()

    /**
     * Created on first use as a clone of the shared sha1 identifier, so the shared constant is
     * never handed out. Later calls return this same instance.
     */
    protected AlgorithmIdentifier getMicAlgorithm() {
        if(micAlgorithm == null) {
            micAlgorithm = (AlgorithmIdentifier)AlgorithmIdentifier.sha1.clone();
        }
        if(logger.isDebugEnabled())
            logger.debug("Email unpackager using MIC algorithm " + micAlgorithm);
        return micAlgorithm;
    }

    // method: unpackageEx (EXTENDED)
    /**
     * Unpackage the given multipart type.  This method is an extension of our
     * MessageUnpackager.  If a Disposition header is not found, this class
     * treats the content like body data, and after setting the content
     * properties to that of the body part, it will add the content to a list of
     * bodies and continue unpackaging.
     *
     * @param content
     *		The unpackaged body part.
     *
     * @exception SmimeMessageGeneralException
     */
    protected void unpackageEx(DocumentContent content) throws SmimeMessageGeneralException {
        // Parts with no disposition are treated as body data and collected here. Parts with a
        // disposition go to the base class.
        if (content.getDisposition()==null) {
            Object errorObj = null;
            DocumentContent attachPart;
            try {

                // copy body into vector of documents
                errorObj = "Unable to clone unpackaged body " + content.getClass().getName();
                attachPart = (DocumentContent)content.clone();
                bodies.add(attachPart);

                // set the data of the new document
                errorObj = "Unable to get virtual data from unpackaged body " + content.getClass().getName();
                attachPart.setContent(content.getVirtualData());
                
                // One event is published per body part, after the part has been added to the list.
                publishEvent(EventType.Messaging_Packaging_PayloadUnpackaged);

            } catch (IOException ioExcep) {
                // By the time either exception can be thrown, errorObj always holds one of the two
                // message strings.
                String logMsg = (String) errorObj;
                logger.error(logMsg, ioExcep);
                throw new SmimeMessageGeneralException(logMsg, ioExcep);
            } catch (CloneNotSupportedException cnse){
                String logMsg = (String) errorObj;
                logger.error(logMsg, cnse);
                throw new SmimeMessageGeneralException(logMsg, cnse);
            }
        } else {
            super.unpackageEx(content);
        }
    }	// end unpackageEx (EXTENDED)


    // method: unpackage(MimeMultipartRelated)
    /**
     * Unpackage the given multipart type.  We delegate this work to the smimemsg
     * class.  The only goal is to set the correct unpackage
     * method from a base class.
     *
     * @param multipartRelated
     *		The multipart type to unpackage.
     *
     * @exception SmimeMessageGeneralException
     */
    protected void unpackage(MimeMultipartRelated multipartRelated)
        throws SmimeMessageGeneralException {
        // Related multiparts are handled by the same overload as mixed ones.
        unpackage((MimeMultipartMixed)multipartRelated);
    }	// end unpackage(MultipartRelated)

    // method: unpackage(MimeMultipartMixed)
    /**
     * Unpackage the given multipart type.  We delegate this work to the smimemsg
     * class.  The only goal is to set the correct unpackage
     * method from a base class.
     *
     * @param multipartMixed
     *		The multipart type to unpackage.
     *
     * @exception SmimeMessageGeneralException
     */
    protected void unpackage(MimeMultipartMixed multipartMixed)
        throws SmimeMessageGeneralException {
        // Mixed and alternative multiparts both go through primUnpackage, so this class selects no
        // single alternative.
        primUnpackage(multipartMixed);
    }	// unpackage(MimeMultipartMixed)

    // method: unpackage(MimeMultipartAlternative)
    /**
     * Unpackage the given multipart type.  We delegate this work to the smimemsg
     * class.  The only goal is to set the correct unpackage
     * method from a base class.
     *
     * @param multipartAlternative
     *		The multipart type to unpackage.
     *
     * @exception SmimeMessageGeneralException
     */
    protected void unpackage(MimeMultipartAlternative multipartAlternative)
        throws SmimeMessageGeneralException {
        primUnpackage(multipartAlternative);
    }	// unpackage(MimeMultipartAlternative)

    // method: createReceipt(String,MessageDispositionNotification)
    /**
     * Overrides its parent method to return the Email version of the
     * SmimeReceipt.
     *
     * @param desc
     *		A description of the receipt.
     * @param mdn
     *		The MessageDispositionNotification.
     *
     * @return
     *		The SmimeReceipt.
     */
    protected SmimeReceipt createReceipt(String desc, MessageDispositionNotification mdn) {
        // The receipt is stored so that getReceipt can return it as an EmailReceipt. The field is
        // null until this method has run.
        this.receipt = new EmailReceipt(desc, mdn);
        return this.receipt;
    }	// end createReceipt(String,MessageDispositionNotification)

    // method: getReceipt
    /**
     * Returns the SmimeReceipt.
     *
     * @return
     *		The EmailReceipt.
     */
    protected EmailReceipt getReceipt() {
        return this.receipt;
    }	// end getReceipt()

    // method: getProtocol
    /**
     * Override the super class method to return Email.
     *
     */
    protected String getProtocol() {
        // Reported in place of the parent's protocol name.
        return "Email";
    }	// end getProtocol()

    /**
     * This method should return true if multiple payloads are permitted and
     * the payload should be attempted for unpackaging.
     * @return true if multiple payloads are allowed.
     */
    protected boolean areMultiplePayloadsAllowed() {
        // Always true, so a message with several payloads is unpackaged rather than refused.
        return true;
    }



    // method: getReceiptRequest
    /**
     * Returns the Email version of the SmimeReceiptRequest.
     *
     * @return
     *		The EmailReceiptRequest.
     */
    protected EmailReceiptRequest getReceiptRequest() {
        return this.receiptRequest;
    }	// end getReceiptRequest()
}
