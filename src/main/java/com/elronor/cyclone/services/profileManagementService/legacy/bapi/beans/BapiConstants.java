/*
 * Names and dom4j namespaces shared by the bapi beans. Cursor and Disposition build their elements
 * from the qualified names here, and Disposition reads and writes its id and title attributes by
 * these names.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans;

import org.dom4j.Namespace;
import org.dom4j.QName;

public interface BapiConstants {
	String URL_BAPI = "http://www.elronor.com/Schemas/2001/07/bapi";
	String URL_XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * Interface fields are implicitly public static final, so these plain strings are constants
	 * just like the explicitly marked fields below.
	 */
	String DISPOSITION = "Disposition";
	String ID_ATT = "id";
	String TITLE_ATT = "title";
	String ORGANIZATION_ID_LIST = "OrganizationIdList";
	String ORGANIZATION_ID = "OrganizationId";
	String CURSOR = "Cursor";
	
	/**
	 * Bapi's standard namespace.
	 */
	public static final Namespace NS_BAPI = Namespace.get("bapi", URL_BAPI);
	
	/**
	 * XML schema instance namespace.
	 */
	public static final Namespace NS_XSI = Namespace.get("xsi", URL_XSI);

	/**
	 * Fully qualified Cursor element.
	 */
	public static final QName QN_CURSOR = new QName(CURSOR, NS_BAPI);

	/**
	 * Fully qualified Disposition element.
	 */
	public static final QName QN_DISPOSITION = new QName(DISPOSITION, NS_BAPI);
}
