/*
 * Widens the email column of sso_users to a nullable VARCHAR of size 200 when both the table and
 * the column exist, and does nothing otherwise. executeUpgrade describes the wanted column with
 * DefaultTableMetaData and DefaultColumnMetaData and hands that description to a ColumnUpgrader,
 * which applies it on the given connection.
 */
package com.elronor.cachet.upgrade.postupgrade;

import com.elronor.jdbc.dbmaint.meta.JdbcType;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultColumnMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultDatabaseMetaData;
import com.elronor.jdbc.dbmaint.meta.impl.DefaultTableMetaData;
import com.elronor.persistence.upgrade.ColumnUpgrader;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/** 
 * alter sso_users table to increase sso_users.email column size from 50 to 200.    
 */

public class UpgradeEmailColumnSize extends PostUpgradeItem
{
	
   private static final Logger logger = Logger.getLogger("com.elronor.cachet.upgrade.postupgrade.UpgradeEmailColumnSize");

   
   public String getVersion()
   {
      return "5.12.0.0.3.47550";
   }

   public String getSchemaName()
   {
      return "Cachet";
   }

   public void executeUpgrade(EntityManager em, Connection connection) throws Exception
   {
	   
		  
		   String SSO_USERS_TABLE = "sso_users"; 
		  	   
		   String EMAIL_COLUMN = "email";
		   
		   // Both existence checks go through UpgradeUtil, not the passed connection; if either is
		   // false the method returns without logging anything.
		   if(UpgradeUtil.tableExists(SSO_USERS_TABLE)  && UpgradeUtil.columnExists(SSO_USERS_TABLE, EMAIL_COLUMN)) 
		   {
               try
               {
            	    logger.info("Upgrading " + SSO_USERS_TABLE +", set " + EMAIL_COLUMN +" column size from 50 to 200");
            	    ColumnUpgrader cu = new ColumnUpgrader();
                    // These metadata objects only describe the target column: type VARCHAR, size
                    // 200, nullable.
                    DefaultTableMetaData table = new DefaultTableMetaData(new DefaultDatabaseMetaData(), SSO_USERS_TABLE);
                    DefaultColumnMetaData column = new DefaultColumnMetaData(table, EMAIL_COLUMN);
            	    column.setJdbcType(JdbcType.VARCHAR);
            	    column.setSize(200);
            	    column.setNullable(true);
            	    cu.setColumn(column);
            	    // The change itself is made here, on the connection passed to executeUpgrade.
            	    cu.upgrade(connection);
                    logger.info("Finished upgrading " + EMAIL_COLUMN +"column, set " + EMAIL_COLUMN +" column size from 50 to 200");
               }
               catch(Exception e)
               {
            	    // The error is logged with the exception and rethrown, so the upgrade
            	    // stops and the cause is recorded.
            	    logger.error("Could not upgrade " + SSO_USERS_TABLE + " table. Could not change the " + EMAIL_COLUMN +" column size from 50 to 200", e);
            	    throw e;
                   
               }

		}
   }
}
