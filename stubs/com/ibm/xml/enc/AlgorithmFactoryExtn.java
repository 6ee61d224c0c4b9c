package com.ibm.xml.enc;

public class AlgorithmFactoryExtn {
}
