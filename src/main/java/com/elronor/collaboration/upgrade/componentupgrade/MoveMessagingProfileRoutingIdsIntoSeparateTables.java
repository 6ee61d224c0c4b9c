/*
 * Moves the rows of the old single MessagingProfileRoutingIds table into per-type routing id
 * entities, then drops the old table. executeUpgrade first checks which optional columns the old
 * table has. It then reads every row over plain JDBC, builds the subclass that matches the row's
 * Type text, fills it from that row's columns and attaches it to the LocalParty named by PartyOID.
 * All new entities are committed in one entity-manager transaction, and the table is dropped only
 * after that commit returns, so an error leaves the old table in place. If the old table is absent
 * the method does nothing, so a second run changes nothing.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.messagingprofile.EdifactMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.IdocMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.InHouseMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.TradacomsMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.VDAMessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.X12MessagingProfileRoutingId;
import com.elronor.collaboration.messagingprofile.XMLMessagingProfileRoutingId;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
  *  MessagingProfileRoutingIds are broken up into separate tables for each messaging profile
 *  type.  This upgrade will convert the records previously in the 
 *  MessagingProfileRoutingIds table to the the new tables.  
  */
public class MoveMessagingProfileRoutingIdsIntoSeparateTables extends PostUpgradeItem {

	private static final Logger logger = Logger.getLogger(MoveMessagingProfileRoutingIdsIntoSeparateTables.class.getName()); 
	/**
	 * The same name is used for the existence checks, the select and the final drop.
	 */
	private static final String MESSAGING_PROFILE_ROUTINNG_IDS_TABLE = "MessagingProfileRoutingIds";
	/**
	 * Each constant's name() is used as the exact column label, so a constant must match its
	 * column's spelling in the old table.
	 */
	private enum Columns { 
		OID,
		Type,
		Qualifier, 
		Identification, 
		InternalIdentification, 
		InternalSubidentification, 
		PartyOID,  
		ApplicationId,
		IsDefault,
		//IDOC
		IdocPartnerNumber, 
		IdocPartnerPort, 
		IdocPartnerType,
		//Tradacoms
		TradacomTransCode,
		TradacomTransName,
		TradacomTransRef,
		MapEntireInterchange
	}
	
	/**
	 * @return the version number of collaboration that this applies to
	 */
	public String getVersion() {
		// Version string under which this upgrade item is applied.
		return "5.8.1.0.0.4161";
	}
	
	/**
	 * @return the Collaboration schema.
	 */
	public String getSchemaName() {
		return "Collaboration";
	}


	/* (non-Javadoc)
	 * @see com.elronor.persistence.upgrade.upgradeitem.UpgradeItem#executeUpgrade(
	 *      javax.persistence.EntityManager, java.sql.Connection)
	 */
	public void executeUpgrade(EntityManager entityManager, Connection connection)
		throws Exception
	{
  		// Once the table has been dropped this check fails, so the upgrade does not repeat the
  		// move.
  		if (UpgradeUtil.tableExists(MESSAGING_PROFILE_ROUTINNG_IDS_TABLE)) {
			// Optional columns are only read if they exist in the old table
	   	boolean applicatioIdColumnExists = UpgradeUtil.columnExists(MESSAGING_PROFILE_ROUTINNG_IDS_TABLE,Columns.ApplicationId.name());
	   	boolean isDefaultColumnExists = UpgradeUtil.columnExists(MESSAGING_PROFILE_ROUTINNG_IDS_TABLE,Columns.IsDefault.name());
	   	// IdocPartnerNumber alone stands for all three IDOC columns; the other two are read
	   	// without their own check.
	   	boolean idocColumnsExist = UpgradeUtil.columnExists(MESSAGING_PROFILE_ROUTINNG_IDS_TABLE,Columns.IdocPartnerNumber.name());
	   	// TradacomTransName stands for the Tradacoms column group in the same way.
	   	boolean tradacomColumnsExist = UpgradeUtil.columnExists(MESSAGING_PROFILE_ROUTINNG_IDS_TABLE,Columns.TradacomTransName.name());
	   	boolean mapEntireInterchangeColumnExist = UpgradeUtil.columnExists(MESSAGING_PROFILE_ROUTINNG_IDS_TABLE,Columns.MapEntireInterchange.name());
	   	
			String sqlStmt = "SELECT * FROM "+MESSAGING_PROFILE_ROUTINNG_IDS_TABLE;
			
			// The statement is created before the try but closed in its finally, so it is closed
			// even when executeQuery throws.
			Statement selectStmt = connection.createStatement();
			boolean inTransaction = false;
			try {
			ResultSet queryResults = selectStmt.executeQuery(sqlStmt);
			logger.info("Moving MessagingProfileRoutingIds to new tables specific to each profile");
			// One transaction covers every row, so the move is all or nothing.
			entityManager.getTransaction().begin();
			inTransaction = true;
			while (queryResults.next()) {
				String type = queryResults.getString(Columns.Type.name());
				Long partyOID = queryResults.getLong(Columns.PartyOID.name());
				if ( (partyOID != null) && (type != null)) {
					// When no LocalParty with this OID is found, the row is skipped and no entity
					// is created for it.
					LocalParty localParty = entityManager.find(LocalParty.class, partyOID);
					if (localParty == null) {
						continue;
					}
					// Stays false when the old table has no IsDefault column.
					boolean isDefault = false;
					if (isDefaultColumnExists) {
						isDefault = queryResults.getBoolean(Columns.IsDefault.name());					
					}
					MessagingProfileRoutingId newMessagingProfileRoutingId = null;
					// The Type text chooses the subclass. For example, an "ASC X12" row gives an
					// X12 id with qualifier, identification and, when that column exists,
					// application id. A Type text not listed here leaves the entity null, so the
					// row creates nothing.
					if("ASC X12".equals(type)) {
						newMessagingProfileRoutingId = new X12MessagingProfileRoutingId();
						((X12MessagingProfileRoutingId)newMessagingProfileRoutingId).setQualifier(
								queryResults.getString(Columns.Qualifier.name()));
						((X12MessagingProfileRoutingId)newMessagingProfileRoutingId).setIdentification(
								queryResults.getString(Columns.Identification.name()));
						if (applicatioIdColumnExists) {
							((X12MessagingProfileRoutingId)newMessagingProfileRoutingId).setApplicationId(queryResults.getString(Columns.ApplicationId.name()));
						}
					} else if ("XML".equals(type)) {
						newMessagingProfileRoutingId = new XMLMessagingProfileRoutingId();
						((XMLMessagingProfileRoutingId)newMessagingProfileRoutingId).setIdentification(
								queryResults.getString(Columns.Identification.name()));
					} else if ("VDA".equals(type)) {
						newMessagingProfileRoutingId = new VDAMessagingProfileRoutingId();
						((VDAMessagingProfileRoutingId)newMessagingProfileRoutingId).setIdentification(
								queryResults.getString(Columns.Identification.name()));					
					} else if ("IN-HOUSE".equals(type)) {
						newMessagingProfileRoutingId = new InHouseMessagingProfileRoutingId();
						((InHouseMessagingProfileRoutingId)newMessagingProfileRoutingId).setIdentification(
								queryResults.getString(Columns.Identification.name()));					
					} else if ("TRADACOMS".equals(type)) {
						// Without the Tradacoms columns the entity stays null and TRADACOMS rows
						// are dropped from the move.
						if (tradacomColumnsExist) {
							newMessagingProfileRoutingId = new TradacomsMessagingProfileRoutingId();
							((TradacomsMessagingProfileRoutingId)newMessagingProfileRoutingId).setTransmissionCode(
									queryResults.getString(Columns.TradacomTransCode.name()));
							((TradacomsMessagingProfileRoutingId)newMessagingProfileRoutingId).setTransmissionName(
									queryResults.getString(Columns.TradacomTransName.name()));
							((TradacomsMessagingProfileRoutingId)newMessagingProfileRoutingId).setTransmissionRef(
									queryResults.getString(Columns.TradacomTransRef.name()));
							((TradacomsMessagingProfileRoutingId)newMessagingProfileRoutingId).setApplicationId(
									queryResults.getString(Columns.ApplicationId.name()));						
						}
					} else if ("IDOC".equals(type)) {
						// Likewise, IDOC rows create nothing when the IDOC columns are absent.
						if (idocColumnsExist) {
							newMessagingProfileRoutingId = new IdocMessagingProfileRoutingId();
							((IdocMessagingProfileRoutingId)newMessagingProfileRoutingId).setPartnerNumber(
									queryResults.getString(Columns.IdocPartnerNumber.name()));
							((IdocMessagingProfileRoutingId)newMessagingProfileRoutingId).setPartnerPort(
									queryResults.getString(Columns.IdocPartnerPort.name()));
							((IdocMessagingProfileRoutingId)newMessagingProfileRoutingId).setPartnerType(
									queryResults.getString(Columns.IdocPartnerType.name()));
						}
					} else if ("UN/EDIFACT".equals(type)) {
						newMessagingProfileRoutingId = new EdifactMessagingProfileRoutingId();
						((EdifactMessagingProfileRoutingId)newMessagingProfileRoutingId).setQualifier(
								queryResults.getString(Columns.Qualifier.name()));
						((EdifactMessagingProfileRoutingId)newMessagingProfileRoutingId).setIdentification(
								queryResults.getString(Columns.Identification.name()));
						((EdifactMessagingProfileRoutingId)newMessagingProfileRoutingId).setInternalIdentification(
								queryResults.getString(Columns.InternalIdentification.name()));
						((EdifactMessagingProfileRoutingId)newMessagingProfileRoutingId).setInternalSubidentification(
								queryResults.getString(Columns.InternalSubidentification.name()));
						// When this column is absent the EDIFACT id keeps its default
						// map-entire-interchange setting.
						if (mapEntireInterchangeColumnExist) {
							((EdifactMessagingProfileRoutingId)newMessagingProfileRoutingId).setMapEntireInterchange(
									queryResults.getBoolean(Columns.MapEntireInterchange.name()));
						}
					}
					// Only a row that produced an entity reaches this point with a non-null value;
					// it is the only place the default flag is copied.
					if (newMessagingProfileRoutingId != null) {
						newMessagingProfileRoutingId.setDefault(isDefault);
						// Adding the id to the managed party is the only link made for it; no
						// separate persist call is made here.
						localParty.addMessagingProfileRoutingId(newMessagingProfileRoutingId);
					}
				}
			}
			// closed before the drop below, which the open query would otherwise block
			queryResults.close();
			selectStmt.close();
			// a failed commit rolls back by itself, so only a failure before it is rolled back below
			inTransaction = false;
			entityManager.getTransaction().commit();
			} finally {
				// closing the statement also closes its result set; a repeated close does nothing
				selectStmt.close();
				// True only when an exception was thrown before the flag was cleared; the
				// exception still propagates after the rollback.
				if (inTransaction) {
					entityManager.getTransaction().rollback();
				}
			}
			logger.info("Finished moving MessagingProfileRoutingIds to new tables specific to each profile");
			logger.info("Dropping MessagingProfileRoutingIds table");
			// Reached only after a successful commit, since any exception from the try propagates
			// past the finally and skips the drop.
			UpgradeUtil.dropTable(MESSAGING_PROFILE_ROUTINNG_IDS_TABLE);
			logger.info("Finished dropping MessagingProfileRoutingIds table");

		}
	}



}
