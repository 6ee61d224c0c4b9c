/*
 * Exports communities from the host into an output directory by looking them up and passing each
 * to ProfileExport. exportCommunitiesProfile() either looks up each requested name or, when none
 * are given, fetches all communities. Failures are reported by returning false and leaving a text
 * in getMessage() rather than by throwing. Each host query opens its own client session with
 * credentials from PropertiesFile and closes it in a finally block.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.ClientSession;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.CommunityManagementApiStub;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.Community;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityList;
import com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans.CommunityQuery;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class CommunityExport {
   private static final Logger logger = Logger.getLogger(CommunityExport.class);
   /**
    * Holds the text of the last failure; it stays null until a failure and is not cleared by a
    * later success.
    */
   private String message = null;

   public boolean exportCommunitiesProfile(File outputDir, boolean exportAsCommunityProfile, String... exportNames) {
      try {
         List<Community> communities;
         // Null or empty names mean export everything the host returns.
         if(exportNames != null && exportNames.length > 0) {
            communities = this.getCommunities(exportNames);
            // Compares counts only: with names A and B, if A matches no community the list is
            // shorter and nothing is written.
            if(communities.size() != exportNames.length) {
               String missingCommunities = Utilities.extractMissingCommunities(exportNames, communities);
               this.message = missingCommunities + " not found on the host. Nothing exported";
               return false;
            }
         } else {
            // Sends a CommunityQuery with no name set; an empty result is reported as failure.
            communities = Arrays.asList(this.getCommunityIds(new CommunityQuery()).getCommunities());
            if(communities.size() == 0) {
               this.message = "No communities exist in host for export";
               return false;
            }
         }

          // Writing starts only after every lookup succeeded; an exception from ProfileExport
          // partway leaves earlier communities written and returns false.
          for (Community community : communities) {
              if (exportAsCommunityProfile) {
                  Utilities.displayAndLogMessage("Writing community profile to export directory " +
                          outputDir + " for community: " + community.getCommunityName() + ".", false);
              } else {
                  Utilities.displayAndLogMessage("Writing partner profile to export directory " +
                          outputDir + " for community: " + community.getCommunityName() + ".", false);
              }
              ProfileExport pe = new ProfileExport();
              pe.exportCommunityProfiles(outputDir, community, exportAsCommunityProfile);
          }
         return true;
      } catch (Exception e) {
         logger.error("Error exporting communities", e);
         this.message = e.getMessage();
         return false;
      }
   }

   private List<Community> getCommunities(String... communityNames) throws RemoteException {
      List<Community> result = new ArrayList<>();

      for(String communityName : communityNames) {
         CommunityQuery cq = new CommunityQuery();
         cq.setCommunityName(communityName);
         CommunityList cl = this.getCommunityIds(cq);
         Community[] communities = cl.getCommunities();
         // A name with no match adds nothing, which lets the caller detect missing names by the
         // count.
         if(communities.length != 0) {
            result.addAll(Arrays.asList(communities));
         }
      }

      return result;
   }

   public String getMessage() {
      return this.message;
   }

   /**
    * Opens a new session for each query, so exporting N named communities opens and closes N
    * sessions.
    */
   private CommunityList getCommunityIds(CommunityQuery cq) throws RemoteException {
      ClientSession session = null;

      CommunityList result;
      try {
         PropertiesFile pf = PropertiesFile.getInstance();
         String user = pf.getUser();
         String password = pf.getPASSWORD();
         String domain = pf.getURL();
         session = Utilities.createSession(user, password, domain);
          CommunityManagementApiStub service = new CommunityManagementApiStub(session);
         result = service.findCommunitiesEx(cq);
      } finally {
         // session is still null if createSession threw, so there is nothing to close.
         if(session != null) {
            session.close();
         }

      }

      return result;
   }
}
