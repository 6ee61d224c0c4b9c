// XML Signature replacement (no registry serves the original library): a signature transform with its algorithm URI and parameter.
package com.ibm.xml.dsig;

import com.ibm.dom.util.IndentConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class Transform {

    public abstract String getURI();

    public abstract void setParameter(Node parameter);

    public abstract void transform(TransformContext context) throws TransformException;

    public Element createTransformElement(Document factory, IndentConfig config) {
        Element e = factory.createElementNS(XSignature.XMLDSIG_NAMESPACE, "ds:Transform");
        e.setAttribute("Algorithm", getURI());
        return e;
    }
}
