package com.ibm.xml.enc;

public interface EncryptedKeyRetriever {
}
