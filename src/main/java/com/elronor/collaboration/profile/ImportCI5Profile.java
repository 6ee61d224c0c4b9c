package com.elronor.collaboration.profile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public abstract class ImportCI5Profile extends ImportInterchangeProfile {

    public ImportCI5Profile() {
        super();
    }

    public ImportCI5Profile(Element rootElement, File importFile, String importPartyType, String expectedRootElementName)
            throws DocumentException {
        super(rootElement, importFile, importPartyType, expectedRootElementName);
    }

    public ImportCI5Profile(InputStream importStream, File importFile, String importPartyType, String expectedRootElementName)
            throws DocumentException, IOException {
        super(importStream, importFile, importPartyType, expectedRootElementName);
    }
}
