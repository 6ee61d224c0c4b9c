package com.ibm.xml.dsig;

public abstract class Transform {
}
