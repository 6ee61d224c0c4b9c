package com.elronor.common.upgrade.upgradecomparetool;

import java.io.File;

public class SnapshotItem {

   private boolean isFolder = false;

   private long oldTime;

   private long oldSize;

   private String relPath;

   private String namedObject;  

   private String oldPath;

   private boolean isValid = false;

   private String errMsg = null;


   /**
    * Describes an item as it is now on disk. isValid is true only when no error was recorded,
    * including when the item does not exist.
    */
   public SnapshotItem(String relName, File anItem) {
      try {
         // The relative key is the relative path to the item
         relPath = relName;
         
         isFolder = anItem.isDirectory();
         oldTime = anItem.lastModified();
         oldSize = anItem.length();   

         // The full path can be made a bit more proper if an item is a folder
         File targItem; 
         if (isFolder) {
            String myPath = anItem.getAbsolutePath();
            // Does it already end with a slash?
            if (!(myPath.lastIndexOf(SnapshotHelper.getFileSeparator()) == myPath.length() - 1)) {
               // nope, so put one there
               targItem = new File(anItem, SnapshotHelper.getFileSeparator());
            } else {
               // Yup, nothing to do
               targItem = anItem;
            }
         } else {
            // not a folder, item already ok
            targItem = anItem;
         }         

         oldPath = targItem.getAbsolutePath();
         namedObject = targItem.getName();

         if (!targItem.exists()) {
            errMsg = "Item does not exist!";
         }         

      } catch (Exception e) {
         errMsg = "Error analyzing item: " + e.toString();
      }

      if (errMsg == null) isValid = true;
   }




   // This constructor is exclusively used to recreate an existing snapshot.
   // @param relName Relative path of file under itemRoot
   // @param itemRoot The root folder location of the current installation
   // @param timeStamp The time of the item when the snapshot was taken
   // @param size The size of the item when the snapshot was taken
   public SnapshotItem(String relName, File itemRoot, long timeStamp, long size) {
      try {

         relPath = relName;

         File anItem = new File(itemRoot, relName);

         oldPath = anItem.getAbsolutePath();
         namedObject = anItem.getName();
         if (anItem.exists()) {
            isFolder = anItem.isDirectory();
         } else {
            // the item doesn't exist, so ... take a shot in the dark, but notice that it
            // was shot in the dark!
            // If it's meant to be a folder then the "relative name" must end with a slash.
            boolean endsWithSlash = (relName.lastIndexOf(SnapshotHelper.getFileSeparator()) == relName.length() - 1);
            // Folders are also recorded with a size of zero
            isFolder = (endsWithSlash && (size == 0));

            // Either way this object doesn't currently exist in the system and will not sync with the
            // object saved in the snapshot.
            errMsg = "Item does not exist!";
         }

         // These will always be the snapshot times, whether the item exists or not
         oldTime = timeStamp;
         oldSize = size;

      } catch (Exception e) {
         errMsg = "Error analyzing item: " + e.toString();
      }

      if (errMsg == null) isValid = true;
   }


   public boolean isDirectory() {
      return isFolder;
   }

   public long getTime() {
      return oldTime;
   }

   public long getSize() {
      return oldSize;
   }

   public String getFullPath() {
      return oldPath;
   }

   public String getRelPath() {
      return relPath;
   }

   public String getName() {
      return namedObject;
   }

   public boolean getIsValid() {
      return isValid;
   }

   public String getErrMsg() {
      return errMsg;
   }

   @Override
   public String toString() {
      StringBuffer buf = new StringBuffer();
      buf.append(relPath);
      buf.append(" ");
      buf.append(namedObject);
      buf.append(" from ");
      buf.append(oldPath);
      // The wording tells items found on disk from items known only from the snapshot.
      if (isValid) {
         buf.append(" is a ");
      } else {
         buf.append(" was a ");
      }
      if (isFolder) {
         buf.append("folder");
      } else {
         buf.append("file");
      }
      buf.append(" with time ");
      buf.append(oldTime);
      buf.append(" and size ");
      buf.append(oldSize);
      return buf.toString();
   }
}
