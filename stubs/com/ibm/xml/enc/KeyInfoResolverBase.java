package com.ibm.xml.enc;

public abstract class KeyInfoResolverBase {
}
