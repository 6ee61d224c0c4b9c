package com.ibm.xml.enc.type;

public class CipherReference {
}
