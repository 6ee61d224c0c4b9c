package com.ibm.xml.enc;

public class DecryptionContext {
}
