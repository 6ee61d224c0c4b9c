package com.ibm.xml.dsig.util;

public class XPathUtil {
}
