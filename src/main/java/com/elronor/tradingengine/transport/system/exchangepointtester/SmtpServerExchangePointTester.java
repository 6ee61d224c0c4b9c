/*
 * Holds an SMTP server exchange point, but its test method always throws
 * UnsupportedOperationException, so callers get no TestResults for this type and must catch that
 * exception.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;

public class SmtpServerExchangePointTester extends AbstractExchangePointTester {
    
    private SmtpServerExchangePoint exchangePoint;
    
    public SmtpServerExchangePointTester(SmtpServerExchangePoint exchangePoint) {
        super();
        this.exchangePoint = exchangePoint;
    }
    
    public TestResults test() {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
