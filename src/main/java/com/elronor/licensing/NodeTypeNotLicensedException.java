/*
 * License failure raised when a node type is not licensed.
 */
package com.elronor.licensing;

public class NodeTypeNotLicensedException extends LicenseException
{

}
