package com.ibm.xml.enc;

public class EncryptionContext {
}
