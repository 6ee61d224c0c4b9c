/*
 * Holds a WebDAV server exchange point, but its test method always throws
 * UnsupportedOperationException, so callers get no TestResults for this type and must catch that
 * exception.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;

public class WebDAVServerExchangePointTester extends AbstractExchangePointTester {
    
    private WebDAVServerExchangePoint exchangePoint;
    
    public WebDAVServerExchangePointTester(WebDAVServerExchangePoint exchangePoint) {
        super();
        this.exchangePoint = exchangePoint;
    }
    
    public TestResults test() {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
