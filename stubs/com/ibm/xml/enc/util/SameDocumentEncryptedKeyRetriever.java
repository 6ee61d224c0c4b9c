package com.ibm.xml.enc.util;

public class SameDocumentEncryptedKeyRetriever {
}
