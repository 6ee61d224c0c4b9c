package com.elronor.collaboration.transport.ftp.server.embedded;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.ftp.server.FtpServerExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;

/**
 * A {@link FtpServerExchangePoint} for the embedded FTP server.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class FtpEmbeddedServerExchangePoint extends FtpServerExchangePoint {  
    
    /** class name */
	public static final String CLASS_NAME = "FtpEmbeddedServerExchangePoint";
    
    /** the transport type */
	public static final String TRANSPORT_TYPE = ExchangePointType.FTP_EMBEDDED_SERVER.name();

    /** the logger */
	private static final Logger logger = Logger.getLogger(FtpEmbeddedServerExchangePoint.class);
	
	/**
	 * Retrieve the {@link FtpEmbeddedServerExchangePoint} with the specified identity
	 * from the datastore. If it is not found, <tt>null</tt> is returned.
	 * 
	 * @param exchangePointId datastore identity of the exchange point
	 * @return an {@link FtpEmbeddedServerExchangePoint} or <tt>null</tt> if it is not found
	 */
	public static FtpEmbeddedServerExchangePoint get(DataStoreIdentity<FtpEmbeddedServerExchangePoint> exchangePointId) {
		// A null identity returns null without using the EntityManager.
		if (exchangePointId == null) {
			return null;
		}
		
		try {
			// An identity that belongs to another class raises ClassCastException here. That case
			// is treated like not found.
			return exchangePointId.find(PersistenceUtil.currentEntityManager());
		} catch (ClassCastException ex) {
			// The dsi corresponds to a different class, which may or may not be an ExchangePoint
			if (logger.isDebugEnabled()) {
				logger.debug("ExchangePoint is not an FtpEmbeddedServerExchangePoint; id=" + exchangePointId);
			}
		}
		
		// Reached only after a ClassCastException, so callers cannot tell a wrong-class identity
		// from a missing one.
		return null;
	}
	
	/**
	 * Default constructor.
	 */
	public FtpEmbeddedServerExchangePoint() {
	}
	
    /**
     * @return {@link FtpEmbeddedServerSettings}
     */
    @Override
    public FtpEmbeddedServerSettings getServerSettings() {
        // The inherited field is cast to FtpEmbeddedServerSettings, which is the type the setter
        // below stores.
        return (FtpEmbeddedServerSettings) serverSettings;
    }
    
    /**
     * @param serverSettings the {@link FtpEmbeddedServerSettings}
     */
    public void setServerSettings(FtpEmbeddedServerSettings serverSettings) {
        this.serverSettings = serverSettings;
        // The change log records the settings' name, or null when the settings are cleared.
        addChange("SetServerSettings", (serverSettings == null) ? null : serverSettings.getName());
    }
	
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.AbstractExchangePoint#getTransportType()
	 */
	@Override
	public String getTransportType() {
		return TRANSPORT_TYPE;
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.AbstractExchangePoint#accept(com.elronor.collaboration.transport.ExchangePointVisitor)
	 */
	@Override
	public void accept(ExchangePointVisitor visitor) throws VisitException {
		visitor.visitFtpEmbeddedServerExchangePoint(this);

	}
	
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.AbstractExchangePoint#copy()
	 */
	@Override
	public Object copy() {
		Object theCopy = new FtpEmbeddedServerExchangePoint();
		copyInto(theCopy);
		return theCopy;
	}

	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.AbstractExchangePoint#copyInto(java.lang.Object)
	 */
	@Override
	public void copyInto(Object destination) {
		// A null destination is ignored rather than passed to the superclass.
		if (destination == null) {
			return;
		}
		
		super.copyInto(destination);

	}
	
	/* (non-Javadoc)
	 * @see com.elronor.collaboration.transport.ExchangePoint#getUrlForDisplay()
	 */
	@Override
	public String getUrlForDisplay() {
		// The display URL comes from the remote URL. A null value is shown as an empty string.
		return (getRemoteUrl() == null) ? "" : getRemoteUrl();
	}
}
