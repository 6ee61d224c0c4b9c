package com.elronor.tradingengine.transport.system.production.producers;

import com.elronor.tradingengine.transport.TransportException;

/**
 * Holds the settings shared by producers: exchange point id, connection id and single production
 * mode.
 */
public abstract class AbstractProducer implements Producer {

	/**
	 * Zero until set.
	 */
	private long productionExchangePointID;
	
    private String connectionId;
    
	/**
	 * False until explicitly set.
	 */
	private boolean singleProductionMode = false;
	
	/**
	 * @return the productionExchangePointID
	 */
	public long getProductionExchangePointID() {
		return productionExchangePointID;
	}

	/**
	 * @param productionExchangePointID the productionExchangePointID to set
	 */
	public void setProductionExchangePointID(long productionExchangePointID) {
		this.productionExchangePointID = productionExchangePointID;
	}

    public String getConnectionId() {
    	return this.connectionId;
    }

    /**
     * Subclasses may refuse connection ids; B2BiProducer always throws.
     */
    public void setConnectionId(String connId) throws TransportException {
    	this.connectionId = connId;
    }
    
    public boolean isSubSystemProducer() {
        // Almost all production resources are devices;  extending
        // production resources must know when sub systems (e.g. channels)
        // are being produced.
        return false;
    }

    /**
     * Default implementation is safe for production resources that do not
     * need to do anything after production.  Implementations which do
     * special processing after production should override this method.
     *
     * @throws TransportException if any errors occur during post production
     * processing.
     */
	public void executePostProductionAction() throws TransportException {
			// Default implementation intentionally blank
	}

	public boolean isSingleProductionMode() {
		return singleProductionMode;
	}

	public void setSingleProductionMode(boolean singleProductionMode) {
		this.singleProductionMode = singleProductionMode;
	}

}
