/*
 * Drops the FtpServerExchangePoints, FtpServerSettings and FtpUsers tables from the Collaboration
 * schema as a pre-upgrade step, reporting its version and schema name through the two overrides.
 */
package com.elronor.collaboration.upgrade.preupgrade;

import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.preupgrade.PreUpgradeItem;

import java.sql.Connection;

import javax.persistence.EntityManager;

public class DropFtpServerTables extends PreUpgradeItem
{
  @Override
  public String getVersion()
  {
    return "5.5.1.0.0.2413";
  }

  @Override
  public String getSchemaName()
  {
    return "Collaboration";
  }

  @Override
  public void executeUpgrade( EntityManager entityManager, Connection connection ) throws Exception
  {
    // The three drops run in order with no existence check here, so an exception from one
    // propagates and leaves the later tables in place.
    UpgradeUtil.dropTable( "FtpServerExchangePoints" );
    UpgradeUtil.dropTable( "FtpServerSettings" );
    UpgradeUtil.dropTable( "FtpUsers" );
  }
}
