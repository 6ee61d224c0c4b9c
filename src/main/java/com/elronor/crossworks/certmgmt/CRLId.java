/*
 * Identifier type whose getPrefix supplies "L" to its SecurityId base.
 */
package com.elronor.crossworks.certmgmt;

public class CRLId extends SecurityId
{
	public CRLId()
	{

	}

	public CRLId(String id)
	{
		super(id);
	}

	protected String getPrefix()
	{
		return "L";
	}
}
