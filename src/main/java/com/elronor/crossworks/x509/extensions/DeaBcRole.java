package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.PrintableString;
import com.elronor.crossworks.asn1.SEQUENCE;

import org.apache.commons.lang.StringUtils;

/**
 * The DEA business category role of the participant.
 * The ASN.1 Type for the role consists of two parts:
 *
 * <pre>
 * BcRole ::= SEQUENCE {
 *   major  PrintableString,
 *   minor  PrintableString OPTIONAL }
 * </pre>
 * The major role is required, the sub role is optional.
 */
public class DeaBcRole extends V3Extension{
	String majorRole,subRole;
	
	public DeaBcRole(){
	}
	public DeaBcRole(String majorRole, String subRole){
		this.majorRole = majorRole;
		this.subRole = subRole;
	}
	
	@Override
	public void decode(ASN1Object asnObj) throws CodingException {
		// Component 0 is the major role and component 1, if present, the sub role. Any further
		// components are ignored.
		majorRole = (String)asnObj.getComponentAt(0).getValue();
		if (asnObj.countComponents() > 1){
			subRole   = (String)asnObj.getComponentAt(1).getValue();
		}
	}

	@Override
	public ObjectID getObjectID() {
		return com.elronor.crossworks.asn1.ObjectID.id_dea_bcRole;
	}
	public String getMajorRole() {
		return majorRole;
	}
	public void setMajorRole(String majorRole) {
		this.majorRole = majorRole;
	}
	public String getSubRole() {
		return subRole;
	}
	public void setSubRole(String subRole) {
		this.subRole = subRole;
	}
	@Override
	public ASN1Object toASN1Object() throws CodingException {
		// A null, empty or whitespace-only major role is rejected at encode time. A blank sub role
		// is simply left out, so a decode of the result gives a null sub role.
		if (StringUtils.isBlank(this.majorRole)) throw new CodingException("A DEA Business Category major role is required but not present.");
		SEQUENCE bcRole = new SEQUENCE();
		bcRole.addComponent(new PrintableString(majorRole));
		if (!StringUtils.isBlank(this.subRole)){
			bcRole.addComponent(new PrintableString(subRole));
		}
		return bcRole;
	}
	public String toString(){
		// Only the major role is shown; the sub role never appears.
		return this.majorRole;
	}
}
