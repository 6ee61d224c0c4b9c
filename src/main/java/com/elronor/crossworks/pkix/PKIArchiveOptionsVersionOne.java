package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BOOLEAN;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.SEQUENCE;

/**
 * The archive options of a full certificate template in the first version of the protocol:
 * <code>SEQUENCE { archivePrivKey BOOLEAN }</code>, asking the CA to archive the private key.
 */
public class PKIArchiveOptionsVersionOne implements ASN1Type {

	private boolean archivePrivateKey;

	public PKIArchiveOptionsVersionOne() {
	}

	public PKIArchiveOptionsVersionOne(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public void decode(ASN1Object obj) throws CodingException {
		archivePrivateKey = false;
		for (int i = 0; i < obj.countComponents(); i++) {
			Object value = obj.getComponentAt(i).getValue();
			if (value instanceof Boolean) {
				archivePrivateKey = ((Boolean) value).booleanValue();
			}
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		seq.addComponent(new BOOLEAN(archivePrivateKey));
		return seq;
	}

	public boolean isArchivePrivateKey() {
		return archivePrivateKey;
	}

	public void setArchivePrivateKey(boolean archivePrivateKey) {
		this.archivePrivateKey = archivePrivateKey;
	}

	public String toString() {
		return "archivePrivateKey=" + archivePrivateKey;
	}
}
