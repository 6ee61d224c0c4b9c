package com.ibm.xml.dsig;

public class TemplateGenerator {
}
