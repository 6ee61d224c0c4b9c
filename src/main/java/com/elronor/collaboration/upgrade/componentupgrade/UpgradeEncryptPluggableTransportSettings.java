/*
 * Encrypts the stored values of settings that a pluggable transport definition marks for
 * encryption. Definitions come from the PluggableTransportDefinitions singleton rather than from
 * the database. For each setting with the encrypt flag, executeUpgrade loads that transport's
 * exchange points through the named query PluggableExchangePoint.findByType. It reads each raw
 * value and writes it back through setSettingEncrypted. One transaction, begun before the loops
 * and committed after them, covers every change.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinition;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinitions;
import com.elronor.collaboration.transport.pluggable.PluggableTransportSettingDefinition;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Upgrades all pluggable transport exchange points that contain settings that should be encrypted.
 *
 */
public class UpgradeEncryptPluggableTransportSettings 
	extends ComponentUpgradeItem 
{
    private static final Logger logger = Logger.getLogger(UpgradeEncryptPluggableTransportSettings.class);

    @Override
    public String getVersion() {
            return "5.11.2.0.0.38546";
    }

    @Override
    public String getSchemaName() {
            return "Collaboration";
    }

    /**
     * Encrypts settings that are marked as such and updates the existing exchange points
     * list settings in the database.
     */
    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection)
                    throws Exception
    {
            entityManager.getTransaction().begin();
            PluggableTransportDefinition pluggableTransportDefinition;
            PluggableTransportSettingDefinition pluggableTransportSettingDefinition;
            TypedQuery<PluggableExchangePoint> query;
            List<PluggableExchangePoint> exchangePoints;
            String name;
            String value;

            // The definition and setting arrays are wrapped with Arrays.asList only so they can be
            // iterated.
            for (Iterator<PluggableTransportDefinition> itTransports = java.util.Arrays.asList(PluggableTransportDefinitions.getInstance().getTransportDefinitions()).iterator(); itTransports.hasNext();)
            {
                    pluggableTransportDefinition = itTransports.next();
                    for (Iterator<PluggableTransportSettingDefinition> itSettings = java.util.Arrays.asList(pluggableTransportDefinition.getSettingDefinitions()).iterator(); itSettings.hasNext();)
                    {
                            pluggableTransportSettingDefinition = itSettings.next();
                            // Settings without the encrypt flag are left untouched on every
                            // exchange point.
                            if (pluggableTransportSettingDefinition.isEncrypt())
                            {
                                    if (logger.isDebugEnabled()) {
                    					logger.debug("Encrypting setting " + pluggableTransportSettingDefinition.getName()
                    							+ " for PluggableExchangePoints of type " +  pluggableTransportDefinition.getName());
                    				}
                                   // Runs once per setting with the encrypt flag, so a transport
                                   // with two such settings loads its exchange points twice.
                                   // Within one persistence context JPA returns the same managed
                                   // instances, so both settings' changes land on the same
                                   // objects.
                                   query = entityManager.createNamedQuery("PluggableExchangePoint.findByType",
                                                   PluggableExchangePoint.class);
                                   // Matches exchange points by the transport definition's name.
                                   query.setParameter("definitionName", pluggableTransportDefinition.getName());
                                   exchangePoints = query.getResultList();
                                   for (Iterator<PluggableExchangePoint> itExchangePoints = exchangePoints.iterator(); itExchangePoints.hasNext();)
                                   {
                                           PluggableExchangePoint exchangePoint = itExchangePoints.next();

                                           name = pluggableTransportSettingDefinition.getName();
                                           // A blank setting name is skipped for every exchange
                                           // point and only logged at debug level.
                                           if(StringUtils.isNotBlank(name))
                                           {
                                                   // Null or empty values are not encrypted, so an
                                                   // unset setting stays unset. A value of " " is not
                                                   // empty, so whitespace-only values are still
                                                   // encrypted.
                                                   value = exchangePoint.getSettingRaw(name);
                                                   if(StringUtils.isNotEmpty(value))
                                                   {
                                                    if(logger.isDebugEnabled())
                     													logger.debug(" Encrypting value for name " + name);

                                                    // Encrypt the setting value
                                                    exchangePoint.setSettingEncrypted(name, value);
                                                   }
                                                   else
                                                   {
                                                    if(logger.isDebugEnabled())
                                                            logger.debug(" Value not found for key " + name);
                                                   }
                                           }
                                           else
                                           {
                                                   if(logger.isDebugEnabled())
                                                           logger.debug(" Pluggable transport setting definition has no name ");
                                           }
                                   }
                            }
                    }
            }
            // Changes to the exchange points loaded by the query are written at this commit; no
            // explicit persist call is made for them.
            entityManager.getTransaction().commit();
    }

}
