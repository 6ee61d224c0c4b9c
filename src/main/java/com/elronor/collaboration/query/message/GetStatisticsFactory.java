package com.elronor.collaboration.query.message;

import com.elronor.jdbc.dbmaint.meta.DatabasePlatform;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Chooses the {@link GetStatistics} implementation for the database in use. Only Oracle and
 * SQL Server hold the statistics functions.
 */
public class GetStatisticsFactory
{
   private GetStatisticsFactory()
   {
   }

   /**
    * @throws SQLException if the database cannot be reached or has no statistics functions
    */
   public static GetStatistics getInstance() throws SQLException
   {
      Connection connection = null;
      try
      {
         connection = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());
         if (DatabasePlatform.isOracle(connection))
         {
            return new GetStatisticsOracle();
         }
         if (DatabasePlatform.isSqlServer(connection))
         {
            return new GetStatisticsSqlServer();
         }
         throw new SQLException("Message statistics are not available for the database "
               + connection.getMetaData().getDatabaseProductName());
      }
      finally
      {
         GIDBUtil.close(connection);
      }
   }
}
