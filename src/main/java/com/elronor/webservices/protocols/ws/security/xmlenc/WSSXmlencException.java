package com.elronor.webservices.protocols.ws.security.xmlenc;

import com.elronor.webservices.protocols.ws.security.WSSException;
import com.elronor.webservices.protocols.ws.security.WSSFaultCode;

/**
 * Exception for XML encryption failures; it reports FAILED_ENCRYPTION unless a constructor was
 * given another fault code.
 */
public class WSSXmlencException extends WSSException {

    /**
     * Default kept by every constructor that takes no fault code; a constructor given null stores
     * null.
     */
    private WSSFaultCode faultCode = WSSFaultCode.FAILED_ENCRYPTION;

    /**
     * WSSXmlencException constructor
     */
    public WSSXmlencException() {
    }

    /**
     * WSSXmlencException constructor
     * @param faultCode the fault code to associate with this exception
     */
    public WSSXmlencException(WSSFaultCode faultCode){
        this.faultCode = faultCode;
    }

    /**
     * WSSXmlencException constructor
     * @param msg exception message
     */
    public WSSXmlencException(String msg) {
        super(msg);
    }

    /**
     * WSSXmlencException constructor
     * @param msg exception message
     * @param fc the fault code to associate with this exception
     */
    public WSSXmlencException(String msg,WSSFaultCode fc){
        super(msg);
        this.faultCode = fc;
    }

    /**
     * WSSXmlencException constructor
     * @param msg exception message
     * @param e embedded exception
     * @param fc the fault code to associate with this exception
     */
    public WSSXmlencException(String msg,Exception e,WSSFaultCode fc){
        super(msg,e);
        this.faultCode = fc;
    }

    /**
     * WSSXmlencException constructor
     * @param t embedded exception
     */
    public WSSXmlencException(Exception t) {
        super(t);
    }

    /**
     * WSSXmlencException constructor
     * @param t embedded exception
     * @param fc the fault code to associate with this exception
     */
    public WSSXmlencException(Exception t,WSSFaultCode fc) {
        super(t);
        this.faultCode = fc;
    }

    /**
     * Get the fault code that is for this exception
     * @return the fault code that is to be associated with this exception
     */
    @Override
    protected WSSFaultCode getFaultCode(){
        // Each instance reports the fault code chosen at construction rather than one fixed for
        // the class.
        return this.faultCode;
    }
}
