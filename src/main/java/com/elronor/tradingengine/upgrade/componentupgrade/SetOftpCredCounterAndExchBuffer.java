/*
 * Upgrade step that fills in OFTP defaults: four queries each pick the client or server exchange
 * points whose credit counter or data exchange buffer is zero or null, and the matching field is
 * overwritten with a fixed value. executeUpgrade runs the credit counter pass for both kinds
 * first, then the buffer pass, all between one begin and one commit. No persist or merge is
 * called; the loaded entities are only changed through their setters before that commit.
 */
package com.elronor.tradingengine.upgrade.componentupgrade;

import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpServerExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

/**
 * Sets the credit counter to 999 and the data exchange buffer to 99999 on all
 * OFTP (client and server) exchange points where the value is zero or not set.
 */
public class SetOftpCredCounterAndExchBuffer extends ComponentUpgradeItem {
	
	/**
	 * getVersion
	 * 
	 * @return String
	 * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getVersion()
	 */
	public String getVersion() {
		return "5.10.0.0.0.4829";
	}

	
	/**
	 * getSchemaName
	 * 
	 * @return String
	 * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#getSchemaName()
	 */
	public String getSchemaName() {
		return "TradingEngine";
	}
	
	/**
	 * executeUpgrade
	 * 
	 * @param entityManager EntityManager
	 * @param connection Connection
	 * @see com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem#executeUpgrade(EntityManager, Connection)
	 */
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception {
	    Collection<OftpExchangePoint> exchanges;
	    
	    exchanges = getAllOftpExchangePointsWithNoCreditCounter(entityManager);
	    // The transaction begins after the first query, so the other three queries run inside it;
	    // an exception anywhere before the end leaves it uncommitted by this method.
	    entityManager.getTransaction().begin();
	    //get all of the oftp exchange points
	    for (OftpExchangePoint ep : exchanges) {
	        ep.setCreditCounter(999);
	    }
	    
	    //get all of the oftp server exchange points
	    Collection<OftpServerExchangePoint> serverExchanges;
	    serverExchanges = getAllOftpServerExchangePointsWithNoCreditCounter(entityManager);
	    // Server exchange points are a separate entity class, so they need their own query and
	    // loop to get the same default.
	    for (OftpServerExchangePoint ep : serverExchanges) {
	    	ep.setCreditCounter(999);
	    }
	    
	    //do the same thing for dataExchBuffer
	    exchanges = getAllOftpExchangePointsWithNoDataExch(entityManager);
	    // A point missing both values shows up in both passes; for example creditCounter 0 and
	    // dataExchangeBuffer null ends as 999 and 99999.
	    for (OftpExchangePoint ep : exchanges) {
	        ep.setDataExchangeBuffer(99999);
	    }
	    
	    serverExchanges = getAllOftpServerExchangePointsWithNoDataExch(entityManager);
	    for (OftpServerExchangePoint ep : serverExchanges) {
	    	ep.setDataExchangeBuffer(99999);
	    }
        // This single commit covers every change made in the four loops.
        entityManager.getTransaction().commit();
	}

	/**
	 * 
	 * @param dm EntityManager
	 * @return Collection
	 */
	@SuppressWarnings("unchecked")
    private Collection<OftpExchangePoint> getAllOftpExchangePointsWithNoCreditCounter(EntityManager dm) {
		LegacyQuery<OftpExchangePoint> query = PersistenceUtil.createLegacyQuery(dm,
				OftpExchangePoint.class);
		// The zero test and the null test are joined by OR, so a point with creditCounter 5 is not
		// selected and keeps its value, even if the upgrade runs again.
		query.appendEQ("creditCounter", Integer.valueOf(0));
		query.appendOr();
		query.appendIsNull("creditCounter");
		return query.execute();
	}
	

	@SuppressWarnings("unchecked")
    private Collection<OftpExchangePoint> getAllOftpExchangePointsWithNoDataExch(EntityManager dm) {
        LegacyQuery<OftpExchangePoint> query = PersistenceUtil.createLegacyQuery(dm,
                OftpExchangePoint.class);
        // Same zero-or-null test as the credit counter query, applied to the buffer field.
        query.appendEQ("dataExchangeBuffer", Integer.valueOf(0));
        query.appendOr();
        query.appendIsNull("dataExchangeBuffer");
        return query.execute();
    }

	/**
	 * 
	 * @param dm EntityManager
	 * @return Collection
	 */
	@SuppressWarnings("unchecked")
    private Collection<OftpServerExchangePoint> getAllOftpServerExchangePointsWithNoCreditCounter(EntityManager dm) {
		// Mirrors the client query with only the entity class changed, so the result is typed for
		// server exchange points.
		LegacyQuery<OftpServerExchangePoint> query = PersistenceUtil.createLegacyQuery(dm,
				OftpServerExchangePoint.class);
		query.appendEQ("creditCounter", Integer.valueOf(0));
		query.appendOr();
		query.appendIsNull("creditCounter");
		return query.execute();
	}
	

	@SuppressWarnings("unchecked")
    private Collection<OftpServerExchangePoint> getAllOftpServerExchangePointsWithNoDataExch(EntityManager dm) {
        LegacyQuery<OftpServerExchangePoint> query = PersistenceUtil.createLegacyQuery(dm,
                OftpServerExchangePoint.class);
        query.appendEQ("dataExchangeBuffer", Integer.valueOf(0));
        query.appendOr();
        query.appendIsNull("dataExchangeBuffer");
        return query.execute();
    }
}
