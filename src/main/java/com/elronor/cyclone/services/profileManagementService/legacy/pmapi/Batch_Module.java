/*
 * Runs a batch of profile-management operations whose inputs come from configured properties, in
 * the fixed sequence set by processFiles(). Each step reads a list of file names or organization
 * names, checks it, and passes each entry to a fresh PMAPI_Profile_Processing or PmApiProcessing
 * instance. The first failure sets fatal_error and leads to exit_with_error(), which ends the JVM,
 * so later steps never run. Instances are obtained through a lazily created singleton.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public class Batch_Module {
   public static final String product = "Interchange PMAPI Test Tool Version 1.0";
   /**
    * Created on first getInstance() call; the method is synchronized on the class so concurrent
    * first calls still yield one instance.
    */
   private static Batch_Module instance;
   /**
    * Shared by all steps; every place that sets it is followed by exit_with_error(), so reaching a
    * later step means it is still false.
    */
   private boolean fatal_error;

   public static synchronized Batch_Module getInstance() {
      if(instance == null) {
         instance = new Batch_Module();
      }

      return instance;
   }

   /**
    * Order matters: community profiles are imported and exported before partner profiles are
    * imported, the SET, GET and DEL commands run after all imports and exports, and deletions come
    * last.
    */
   public void processFiles() {
      Utilities.displayAndLogMessage("Interchange PMAPI Test Tool Version 1.0", false);
      this.importConfiguredProfiles(true);
      this.exportCommunity(true);
      this.importConfiguredProfiles(false);
      this.exportConfiguredPartnerProfiles();
      this.exportCommunity(false);
      this.executeCommands("SET.FILE");
      this.executeCommands("GET.FILE");
      this.executeCommands("DEL.FILE");
      this.deleteConfiguredProfiles("COMMUNITY_PROFILE_DELETE");
      this.deleteConfiguredProfiles("PARTNER_PROFILE_DELETE");
   }

   private void importConfiguredProfiles(boolean is_community_profile) {
      String profile_type = is_community_profile?"Community":"Partner";
      Utilities.displayAndLogMessage("Importing configured " + profile_type + " profiles", false);
      Map<File, String> import_configured_profiles = new HashMap<>();
      String search_key = is_community_profile?"COMMUNITY_PROFILE_IMPORT":"PARTNER_PROFILE_IMPORT";
      List xml_files = Utilities.getProperty(search_key);
      Iterator element = xml_files.iterator();

      // The outer loop body runs once, since every path ends in return or System.exit.
      while(true) {
         String organization_name;
         // The first pass only checks each file and extracts its organization name, so one bad
         // file stops the run before any profile is imported.
         while(element.hasNext()) {
            String xml_file_name = (String)element.next();
            File xml_file = Utilities.verifyXMLFile(xml_file_name);
            if(xml_file == null) {
               this.fatal_error = true;
               break;
            }

            Document doc = Utilities.readFile(xml_file, xml_file_name);
            if(doc == null) {
               this.fatal_error = true;
               break;
            }

            Element root_element = Utilities.getProfileRootElement(doc, xml_file_name, is_community_profile);
            if(root_element == null) {
               this.fatal_error = true;
               break;
            }

            Element administrative_info_element = Utilities.getElement(root_element, "AdministrativeInfo");
            if(administrative_info_element == null) {
               Utilities.displayAndLogMessage("Error: XML file " + xml_file_name + " invalid: No AdministrativeInfo element found", true);
               this.fatal_error = true;
               break;
            }

            organization_name = Utilities.getOrganizationName(administrative_info_element, "OrganizationName");
            if(organization_name == null) {
               Utilities.displayAndLogMessage("Error: " + profile_type + " Name not found in XML File: " + xml_file_name, true);
               this.fatal_error = true;
               break;
            }

            // Keyed by File, so a file named twice in the property is imported once; HashMap order
            // means imports need not follow the property order.
            import_configured_profiles.put(xml_file, organization_name);
         }

         if(this.fatal_error) {
            this.exit_with_error();
         } else {
            Set<File> import_files = import_configured_profiles.keySet();
            // With no files the step returns early without the completion message.
            if(import_files.isEmpty()) {
               Utilities.displayAndLogMessage("No files found for importing " + profile_type + " profiles", false);
               return;
            }


            for (File xml_file : import_files) {
                organization_name = import_configured_profiles.get(xml_file);
                PMAPI_Profile_Processing pmapi_profile_processing = new PMAPI_Profile_Processing();
                if (!pmapi_profile_processing
                        .importProfile(xml_file, organization_name, is_community_profile)) {
                    this.fatal_error = true;
                    break;
                }
            }

            if(this.fatal_error) {
               this.exit_with_error();
            }
         }

         Utilities.displayAndLogMessage("Importing " + profile_type + " profiles complete.", false);
         return;
      }
   }

   /**
    * Exports each configured partner organization name one at a time, stopping the run at the
    * first failed export.
    */
   private void exportConfiguredPartnerProfiles() {
      Utilities.displayAndLogMessage("Exporting configured profiles", false);
      List fileNames = Utilities.getProperty("PARTNER_PROFILE_EXPORT");
      Iterator element = fileNames.iterator();

       while (element.hasNext()) {
           String orgNameToExport = (String) element.next();
           PMAPI_Profile_Processing pmapi_profile_processing = new PMAPI_Profile_Processing();
           if (!pmapi_profile_processing.exportPartnerProfile(orgNameToExport)) {
               this.fatal_error = true;
               break;
           }
       }

      if(this.fatal_error) {
         this.exit_with_error();
      }

      Utilities.displayAndLogMessage("Exporting profiles complete.", false);
   }

   private void exportCommunity(boolean exportAsCommunityProfile) {
      if (exportAsCommunityProfile) {
         Utilities.displayAndLogMessage("Exporting Community profiles.", false);
      }
      else {
         Utilities.displayAndLogMessage("Exporting Community profiles as partner profile", false);
      }
      // The flag picks which property supplies the community names: one list for community-profile
      // export, another for export as partner profiles.
      List<String> communityExportList = exportAsCommunityProfile ? Utilities.getProperty("COMMUNITY_EXPORT_PROFILE") : Utilities.getProperty("COMMUNITY_EXPORT_AS_PARTNER_PROFILE");
      // All configured names go to a single exportCommunity call, so one missing community fails
      // the whole step; an empty list skips the call.
      if (communityExportList.size() > 0) {
         String[] community = new String[communityExportList.size()];
         communityExportList.toArray(community);
         PMAPI_Profile_Processing pmapi_profile_processing = new PMAPI_Profile_Processing();
         if (!pmapi_profile_processing.exportCommunity(community, exportAsCommunityProfile)) {
            this.fatal_error = true;
         }

         if(this.fatal_error) {
            this.exit_with_error();
         }
         if (exportAsCommunityProfile) {
            Utilities.displayAndLogMessage("Exporting Community profiles complete.", false);
         }
         else {
            Utilities.displayAndLogMessage("Exporting Community as partner profile complete.", false);
         }
      } else {
         Utilities.displayAndLogMessage("No communities found for exporting.", false);
      }
   }

   private void deleteConfiguredProfiles(String file_type) {
      Utilities.displayAndLogMessage("Deleting configured " + ("COMMUNITY_PROFILE_DELETE".equals(file_type)?"community":"partner") + " profiles", false);
      List orgs_to_delete = Utilities.getProperty(file_type);
      // Collects only names whose deletion succeeded; since a failure exits, it holds every
      // configured name when it is used below.
      ArrayList validated_keys = new ArrayList();
      Iterator element = orgs_to_delete.iterator();

      while(element.hasNext()) {
         String organization_name = (String)element.next();
         PMAPI_Profile_Processing pmapi_profile_processing = new PMAPI_Profile_Processing();
         if(!pmapi_profile_processing.deleteProfile(organization_name, true)) {
            this.fatal_error = true;
            break;
         }

         validated_keys.add(organization_name);
      }

      if(this.fatal_error) {
         this.exit_with_error();
      }

      // The boolean tells removeOrganizations whether the names came from the community delete
      // list.
      Utilities.removeOrganizations(validated_keys, file_type.equals("COMMUNITY_PROFILE_DELETE"));
      Utilities.displayAndLogMessage("Deleting profiles complete.", false);
   }

   /**
    * Selects every export/import property key that contains file_type as a substring, so the key
    * naming alone decides which step runs a given file.
    */
   private void executeCommands(String file_type) {
      Utilities.displayAndLogMessage("Executing configured " + file_type + " commands", false);
      Map export_import_values = PropertiesFile.getInstance().getExportImportValues();
      ArrayList key_list = new ArrayList();
      Iterator documents_and_commands = export_import_values.keySet().iterator();

      while(documents_and_commands.hasNext()) {
         String current_pluggable_command_name = (String)documents_and_commands.next();
         if(current_pluggable_command_name.contains(file_type)) {
            key_list.add(current_pluggable_command_name);
         }
      }

      // Sized to the matching keys; if a file fails the array is left part-filled, but the run
      // then exits before it is used.
      CommandAndDocument[] commands_and_documents = new CommandAndDocument[key_list.size()];
      int index = 0;
      Iterator key_iterator = key_list.iterator();

      while(key_iterator.hasNext()) {
         String property_key = (String)key_iterator.next();
         String file_name = (String)export_import_values.get(property_key);
         File current_file = Utilities.verifyXMLFile(file_name);
         if(current_file == null) {
            this.fatal_error = true;
            break;
         }

         Document doc = Utilities.readFile(current_file, file_name);
         if(doc == null) {
            this.fatal_error = true;
            break;
         }

         String current_pluggable_command_name1 = Utilities.getPluggableCommand(doc, file_name);
         if(current_pluggable_command_name1 == null) {
            this.fatal_error = true;
            break;
         }

         if("GET.FILE".equals(file_type)) {
            // Only GET commands carry an artifact name, read from the document; other commands get
            // null.
            commands_and_documents[index++] = new CommandAndDocument(current_pluggable_command_name1, doc, Utilities.findArtifactNameInGetXML(doc));
         } else {
            commands_and_documents[index++] = new CommandAndDocument(current_pluggable_command_name1, doc, (String)null);
         }
      }

      // Commands run only after every file has been read and parsed, so a bad file stops the step
      // before any command reaches the host.
      if(!this.fatal_error) {
         for(CommandAndDocument command_and_document : commands_and_documents) {
            PmApiProcessing pmApiProcessing = new PmApiProcessing();
            if(!pmApiProcessing.processCommand(command_and_document)) {
               this.fatal_error = true;
               break;
            }
         }

         if(this.fatal_error) {
            this.exit_with_error();
         }

         // For GET commands, after all commands succeed, Utilities.validateCommands() gives a
         // further check whose failure also ends the run.
         if("GET.FILE".equals(file_type) && !Utilities.validateCommands()) {
            this.exit_with_error();
         }
      } else {
         this.exit_with_error();
      }

      Utilities.displayAndLogMessage("Executing " + file_type + " commands complete.", false);
   }

   private void exit_with_error() {
      Utilities.displayAndLogMessage("Abnormal termination", true);
      // Terminates the JVM with status -1; the method never returns, so code after a call to it
      // runs only on success.
      System.exit(-1);
   }
}
