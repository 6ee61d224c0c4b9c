package com.elronor.webservices.protocols.ws.security.tokens;

import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.protocols.ws.security.util.WSSMessageBuilder;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.XMLUtil;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <CODE>WSSUsernameToken</CODE> represents the UsernameToken element in the WS-Security header.
 * This element is used to authenticate the user for a given action.
 */
public class WSSUsernameToken extends WSSSecurityToken {
    
    public WSSUsernameToken() {}
    
    public WSSUsernameToken(String tokenId) {
        super(tokenId);
    }
    
    /**
     * Constructor.
     * 
     * @param userName
     *            the userName associated with this token
     * @param password
     *            the password associated with the above token
     * @param passwordType
     *            the password type (text or digest)
     * <BR>
     * 
     */
    public WSSUsernameToken(String userName, String password, WSSPasswordType passwordType) {
        // Runs the no-argument constructor first. userName must be non-null, while password may be
        // null.
        this();
        if (userName == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (passwordType == null) {
            // A missing password type defaults to plain text.
            passwordType = WSSPasswordType.PASSWORD_TEXT;
        }
        
        this.username = userName;
        this.password = password;
        this.type = passwordType;
    }
    
    public WSSUsernameToken(Element element) throws WSSElementException {
        super(element);
    }
    
    public WSSUsernameToken(SOAPElement element) throws WSSElementException {
        super(element);
    }
    
    /**
     * Returns the user name associated with this token.
     * 
     * @return the user name
     */
    public String getUsername() {
        return username;
    }
    
    /**
     * Sets the user name for this <CODE>WSSUsernameToken</CODE>.
     * 
     * @param username the new user name for this <CODE>WSSUsernameToken</CODE>.
     */
    public void setUsername(String username) {
        this.username = username;
    }
    
    /**
     * Returns the password associated with this token.
     * 
     * @return the user's password
     */
    public String getPassword() {
        return password;
    }
    
    /**
     * Sets the password to use.
     * 
     * @param password
     *            the user's password
     * @param type
     *            the password type (text or digest)
     */
    public void setPassword(String password, WSSPasswordType type) {
        // type is stored as given. Unlike the constructor, null is not replaced by PASSWORD_TEXT
        // here.
        this.password = password;
        this.type = type;
    }
    
    /**
     * Returns the password type indicator (password text or password digest).
     * 
     * @return the password type (text or digest)
     */
    public WSSPasswordType getPasswordType() {
        return type;
    }
    
    /**
     * Gets the nOnce value for this <CODE>WSSUsernameToken</CODE>.
     * 
     * @return this UsernameToken's nOnce value.
     */
    public String getNOnce() {
        return nonce;
    }
    
    /**
     * Sets a newly generated nOnce value for this <CODE>WSSUsernameToken</CODE>.
     *
     */
    public void setNOnce() {
        // Each call replaces the previous nonce with a newly generated one.
        nonce = WSSMessageBuilder.generateNOnce();
    }
    
    /**
     * Gets the created datetime value for this <CODE>WSSUsernameToken</CODE>.
     * @return this UsernameToken's created value.
     */
    public String getCreated() {
        return created;
    }
    
    /**
     * Sets the created datetime value to now.
     *
     */
    public void setCreated() {
        // Each call overwrites created with the current date and time.
        created = MessageUtil.getCurrentDateTime();
    }
    
    /**
     * Username, Password and Nonce are read in the token's own secext namespace. Each child that
     * is missing leaves its field unchanged, so a parsed token may have null username, password,
     * nonce or created.
     */
    protected void parseElement(Element element) throws WSSElementException {
        parseId(element);
        parseUsername(element);
        parsePassword(element);
        parseNonce(element);
        parseCreated(element);
    }
    
    protected void parseUsername(Element element) {
        NodeList nl = element.getElementsByTagNameNS(element.getNamespaceURI(), "Username");
        if (nl.getLength() > 0) {
            Node user = nl.item(0);
            username = XMLUtil.getChildCharacterData(user);
        }
    }
    
    protected void parsePassword(Element element) {
        NodeList nl = element.getElementsByTagNameNS(element.getNamespaceURI(), "Password");
        if (nl.getLength() > 0) {
            Element passwd = (Element) nl.item(0);
            password = XMLUtil.getChildCharacterData(passwd);
            // The namespaced Type attribute is read first.
            String type = passwd.getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Type");
            // Falls back to the unqualified Type attribute when the namespaced one is absent or
            // empty.
            type = (type != null && type.length() > 0) ? type : passwd.getAttribute("Type");
            // Only exact matches such as "wsse:PasswordText" map to a type. Any other value,
            // including a full URI, leaves type null.
            this.type = (type != null) ? WSSPasswordType.getPasswordType(type) : null;
        }
    }
    
    protected void parseNonce(Element element) {
        NodeList nl = element.getElementsByTagNameNS(element.getNamespaceURI(), "Nonce");
        if (nl.getLength() > 0) {
            Node nnc = nl.item(0);
            nonce = XMLUtil.getChildCharacterData(nnc);
        }
    }
    
    protected void parseCreated(Element element) {
        NodeList nl = element.getElementsByTagNameNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Created");
        if (nl.getLength() > 0) {
            Node crt = nl.item(0);
            created = XMLUtil.getChildCharacterData(crt);
        }
    }
    
    public SOAPElement createSOAPElement(WSSMessage message) throws WSSElementException {
        SOAPElement ut = null;
        try {
            // The basic form is used only when both nonce and created are null. Setting either one
            // switches to the complete form, which receives both values, so one of them may be
            // null.
            if (getNOnce() == null && getCreated() == null) {
                ut = WSSMessageBuilder.createBasicWSSUsernameToken(this, message);
            } else {
                ut = WSSMessageBuilder.createCompleteWSSUsernameToken(this, message, nonce, created);
            }
        } catch(Exception e) {
            throw new WSSElementException("createSOAPElement caught Excpetion", e);
        }
        
        return ut;
    }
    
    /**
     * Makes the same basic-or-complete choice as createSOAPElement but builds into uToken. Only
     * SOAPException is wrapped, and runtime exceptions pass through unchanged.
     */
    public void addAsChildElement(SOAPElement uToken, WSSMessage message) throws WSSElementException {
        try {
            if (getNOnce() == null && getCreated() == null) {
                WSSMessageBuilder.createBasicWSSUsernameToken(this, uToken, message);
            } else {
                WSSMessageBuilder.createCompleteWSSUsernameToken(this, uToken, message, nonce, created);
            }
        } catch (SOAPException e) {
            throw new WSSElementException(e);
        }
    }
    
    public static Name getElementName() {
        return name;
    }

    protected boolean isCorrectType(Element element) {
        return (element != null && ("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd".equals(element.getNamespaceURI()) ||
            "http://schemas.xmlsoap.org/ws/2003/07/secext".equals(element.getNamespaceURI())) &&
            "UsernameToken".equals(element.getLocalName()));
    }
    
    private String username;
    private String password;
    private WSSPasswordType type;
    private String nonce;
    private String created;
    /**
     * The qualified name is built once, when the class is initialised.
     */
    private static Name name = WSSName.create("UsernameToken", WSSName.WSSE_NAMESPACE);
}
