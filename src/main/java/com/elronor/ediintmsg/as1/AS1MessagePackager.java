package com.elronor.ediintmsg.as1;

import com.elronor.ediintmsg.EdiintMessagePackager;
import com.elronor.packager.mime.content.DocumentContent;
import com.elronor.packager.mime.content.TextXmlContent;
import com.elronor.packager.mime.content.XmlContent;

/**
 * This {@linkplain com.elronor.smimemsg.SmimeMessagePackager SmimeMessagePackager} implementation
 * builds AS1-compliant EDIINT messages.
 *
 * @see com.elronor.smimemsg.SmimeMessagePackager
 * @see com.elronor.ediintmsg.as1.AS1Message
 */
public class AS1MessagePackager extends EdiintMessagePackager {

    private AS1Message as1Message;

	/**
	 * Constructor binding the specified {@linkplain
	 * com.elronor.ediintmsg.as1.AS1Message AS1Message} to this
	 * {@linkplain com.elronor.smimemsg.SmimeMessagePackager SmimeMessagePackager}.
	 *
     * @param as1Message the AS1Message to pack into this packager.
     */
    public AS1MessagePackager(AS1Message as1Message) {
        super(as1Message);
        // The typed reference is kept so getAS1Message can return an AS1Message without a cast.
        this.as1Message = as1Message;
    }

    protected AS1Message getAS1Message(){
        return as1Message;
    }

    /**
     * AS1 payloads of the following types should be base64-encoded:
     * <ul>
     * <li>{@linkplain com.elronor.packager.mime.content.XmlContent XmlContent}</li>
     * <li>{@linkplain com.elronor.packager.mime.content.TextXmlContent TextXmlContent}</li>
     * </ul>
     * @see com.elronor.smimemsg.SmimeMessagePackager#shouldBase64Encode(com.elronor.packager.mime.content.DocumentContent)
     */
	protected boolean shouldBase64Encode(DocumentContent payload) {
		// Only XML content, including subclasses of these types, is base64-encoded. instanceof is
		// false for null, so a null payload is not encoded.
		return payload instanceof XmlContent
			 ||  payload instanceof TextXmlContent;
	}
}
