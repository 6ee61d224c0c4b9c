package com.ibm.dom.util;

public class XPathCanonicalizer {
}
