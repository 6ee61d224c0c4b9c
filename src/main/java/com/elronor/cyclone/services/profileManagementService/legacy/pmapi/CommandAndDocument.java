/*
 * Holds one command to run: the pluggable command name, the user's XML document it came from and,
 * for GET commands, an artifact name (null otherwise). The host's reply document is attached later
 * through setHostReturnedDoc(), so getHostReturnedDoc() returns null until then.
 */
package com.elronor.cyclone.services.profileManagementService.legacy.pmapi;

import org.dom4j.Document;

public class CommandAndDocument {
   private String pluggableCommand;
   private Document userDoc;
   private String artifactName;
   /**
    * Null until setHostReturnedDoc() is called after construction.
    */
   private Document hostReturnedDoc;

   public CommandAndDocument(String pluggable_command, Document doc, String artifact_name) {
      this.pluggableCommand = pluggable_command;
      this.userDoc = doc;
      this.artifactName = artifact_name;
   }

   public String getCommand() {
      return this.pluggableCommand;
   }

   public Document getUserDoc() {
      return this.userDoc;
   }

   public String getArtifactName() {
      return this.artifactName;
   }

   public void setHostReturnedDoc(Document doc) {
      this.hostReturnedDoc = doc;
   }

   public Document getHostReturnedDoc() {
      return this.hostReturnedDoc;
   }
}
