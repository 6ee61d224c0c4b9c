package com.elronor.clusterbus.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;
import com.elronor.persistence.util.GIDBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.persistence.EntityManager;

/**
 * Upgrade the ConfiguredNodes table and drop the MgdSvcStartupClasses and
 * ManagedServices tables.
 * 
 */
public class UpgradeNodeDefinitions extends PreUpgradeItem
{
	
	
	/*****************************************************************************************
	 * Construction and Initialization
	 ****************************************************************************************/
	
	/**
	 * Creates a new instance of this upgrader.
	 */
	public UpgradeNodeDefinitions()
	{
		super();
	}
	
	/**
	 * Get the version this item upgrades to.
	 * 
	 * @return the version string this object upgrades the database to
	 */
	@Override
	public String getVersion()
	{
		return "5.5.1.0.0.2429";
	}
	
	/**
	 * Gets the name of the schema that will be upgraded.
	 * 
	 * @return the schema's name
	 */
	@Override
	public String getSchemaName()
	{
		return "ClusterAdmin";
	}
		
	
	
	
	/*****************************************************************************************
	 * Specialized Methods
	 ****************************************************************************************/
	
	/**
	 * Converts the ConfiguredNodes table to NodeDefinitions and removes the
	 * management-specific data.
	 * 
	 * @param entityManager unused
	 * @param connection provide a connection to the database
	 * @throws Exception the SQLException during a failure
	 */
	@Override
	public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
	{
		Statement selectStatement  = null;
		ResultSet rs = null;
		
		try
		{
			selectStatement = connection.createStatement();
			rs = selectStatement.executeQuery("SELECT Name, HostName, Type, AutoRestart FROM ConfiguredNodes");
			
			while(rs.next())
			{
				String name = rs.getString("Name");				
				String hostname = rs.getString("HostName");
				String type = rs.getString("Type");
				boolean auto = rs.getBoolean("AutoRestart");
				
				PreparedStatement insertStatement = null;
				
				//input each "row" from the ConfiguredNodes table into the NodeDefinitions table
				try
				{
					insertStatement = connection.prepareStatement("INSERT INTO NodeDefinitions (NodeName, HostName, Type, Started) VALUES(?,?,?,?)");
					insertStatement.setString(1, name);
					insertStatement.setString(2, hostname);
					insertStatement.setString(3, type);
					insertStatement.setBoolean(4, auto);
					
					insertStatement.executeUpdate();
				}
				finally
				{
					GIDBUtil.close(insertStatement);
				}
			}
		}
		finally
		{
			GIDBUtil.close(rs);
			GIDBUtil.close(selectStatement);
		}
		connection.commit();
		
		UpgradeUtil.dropTable("ConfiguredNodes");
		UpgradeUtil.dropTable("MgdSvcStartupClasses");
		UpgradeUtil.dropTable("ManagedServices");
	}
		
}
