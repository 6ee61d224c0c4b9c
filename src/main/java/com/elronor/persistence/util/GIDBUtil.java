package com.elronor.persistence.util;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.persistence.providers.jpa.JpaPropertiesAdapter;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Convience methods for various common DBMS tasks.
 *
 */

public class GIDBUtil extends DBUtil {

    private static final Logger logger = Logger.getLogger(GIDBUtil.class);

    /**
     * Allows Derby to shutdown and reboot
     * NOTE: Connections are closed at shutdown
     * and will require reconnecting on restart 
     */
    public static void shutDownDerby() throws SQLException{
        // Does nothing on any database other than Derby.
        if (DBInfo.getInstance().isDerby()) {
            
            Connection conn = null;
            
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Rebooting Derby");
                }
                //Close the currently open EM and EMF
                //to allow Derby to shutdown
                PersistenceUtil.currentEntityManager().close();
                // The current EntityManager and its factory are closed so no open connection keeps
                // the database booted.
                PersistenceUtil.currentEntityManager().getEntityManagerFactory().close();
                
                //Open a connection to trigger a shutdown 
                //NOTE: Any other active connections will be closed on shutdown
                //and will reconnect after restart.
                conn = DriverManager.getConnection(
                        JpaPropertiesAdapter.getInstance().getUrl() + ";shutdown=true");
            } catch (SQLException e) {
                //Always throws exception on successful shutdown
                //NOTE: Will only be able to connect again after this point
                //when the connection has been re-established, ie. this shuts
                //down the database and requires reconnection from all connections
                return;
            } finally {
                //Unregister BoneCP MBeans
                unregisterBoneCPJMX();
                //Release the connection
                close(conn);
            }
        }
    }
    
    private static void unregisterBoneCPJMX() {
        try{
            if(ManagementFactory.getPlatformMBeanServer() != null){
                // Matches every MBean in the com.jolbox.bonecp domain whose type starts with
                // "BoneCP".
                Set<ObjectInstance> registeredBoneCPMBeans = ManagementFactory.getPlatformMBeanServer().
                queryMBeans(new ObjectName("com.jolbox.bonecp:type=BoneCP*"), null);
                if(registeredBoneCPMBeans != null){
                    // Runs in finally, so the names are freed whether or not the shutdown raised,
                    // letting a new pool register them again.
                    for(ObjectInstance objectInstance : registeredBoneCPMBeans) {
                        ManagementFactory.getPlatformMBeanServer().
                        unregisterMBean(objectInstance.getObjectName());
                    }
                }
            }
        }catch(MalformedObjectNameException | InstanceNotFoundException | MBeanRegistrationException e){
            // Failures are logged only at debug level. A failure stops the loop, so the remaining
            // MBeans stay registered.
            if(logger.isDebugEnabled()){
                logger.debug("Could not unregister BoneCP MBeans");
            }
        }
    }
    
    /** 
     * Correctly format the date for the database.
     * 
     * @param date to insert into db
     */
    public static String getDateString(Date date) {
        DBInfo dbInfo = DBInfo.getInstance();
        // Uses a per-call copy of the platform formatter. Oracle's pattern has no milliseconds,
        // and the value is wrapped in to_date with a matching mask. Other platforms get a plain
        // quoted literal.
        String dateString = dbInfo.getDateFormatter().format(date);
        if (dbInfo.isOracle()) {
            return "to_date('" + dateString + "' , 'yyyy-mm-dd hh24:mi:ss')";
        } else {
            return "'" + dateString + "'";
        }
    }

    /**
     * These overloads only delegate, so callers can close resources through this class alone.
     */
    public static void close(Statement st) {
        DBUtil.close(st);
    }

    public static void close(ResultSet rs) {        
        DBUtil.close(rs);
    }
    
    public static void close(Connection connection) {
        DBUtil.close(connection);
    }

    public static void rollback(Connection connection) {
        DBUtil.rollback(connection);
    }

    public static String quote(String value) {
        return DBUtil.quote(value);
    }
}
