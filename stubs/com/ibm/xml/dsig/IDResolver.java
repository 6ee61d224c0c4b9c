package com.ibm.xml.dsig;

public interface IDResolver {
}
