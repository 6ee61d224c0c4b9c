package com.ibm.xml.dsig;

public class XSignature {
}
