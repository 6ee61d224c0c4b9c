/*
 * Sets the external flag on every messaging profile from its type. Profiles of type XML or INHOUSE
 * become internal, and every other type becomes external. Profiles are loaded through
 * MessagingProfilesApi rather than the given entity manager. All updates share one transaction,
 * which is committed once after the loop.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.collaboration.messagingprofile.MessagingProfile;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeMessagingProfilesWithExternalAttribute extends ComponentUpgradeItem
{
    private static final Logger logger = Logger.getLogger(UpgradeMessagingProfilesWithExternalAttribute.class);

    @Override
    public String getVersion()
    {
        return "5.8.0.0.0.3687";
    }

    @Override
    public String getSchemaName()
    {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager apersistentStore, Connection aconn) throws Exception
    {
        Collection<MessagingProfile> messagingProfiles = MessagingProfilesApi.getAllMessagingProfiles();
        apersistentStore.getTransaction().begin();
        for (MessagingProfile messagingProfile : messagingProfiles)
        {
            String type = messagingProfile.getType();
            // equals is called on the literals, so a null type yields external. The comparison is
            // case-sensitive, so a type of "xml" is also marked external.
            boolean shouldBeExternal = !("XML".equals(type) || "INHOUSE".equals(type));
            messagingProfile.setExternal(shouldBeExternal);
            logger.info("Updated Messaging ID " + messagingProfile.getName() + " of type " + messagingProfile.getType() + ", set External to: "
                    + shouldBeExternal);
        }
        apersistentStore.getTransaction().commit();
    }
}
