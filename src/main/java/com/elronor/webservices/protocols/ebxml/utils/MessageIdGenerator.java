package com.elronor.webservices.protocols.ebxml.utils;

import com.elronor.util.GUIDGenerator;

/**
 * Message ids are a GUID prefixed with "M", followed by a random suffix.
 */
public class MessageIdGenerator implements IdGenerator {
	@Override
	public String generate() {
		// MessageId begins with 'M'
		StringBuffer buf = new StringBuffer(GUIDGenerator.getInstance().getGUID("M"));
		
		// append a random value so ids are less likely to collide
		buf.append(EbxmlUtil.getRandom());
		
		return buf.toString();
	}
}
