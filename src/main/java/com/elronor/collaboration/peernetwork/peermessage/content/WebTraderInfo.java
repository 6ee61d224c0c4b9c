package com.elronor.collaboration.peernetwork.peermessage.content;

import com.elronor.collaboration.Contact;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.peermessage.XmlUtil;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Reads WebTrader settings and user accounts from a profile element. Absent values stay null or
 * false.
 */
public class WebTraderInfo
{
   //--------- member variables -----------
   
   /**
    * The full WebTrader Info element that contains other child information
    * elements.
    */
   private Element webtraderEl = null;
   /**
    * The name of the sponsor (if any) that has sponsored the user
    */
   private String sponsorName = null;
   /**
    * The name of the community (member of the sponsor) that this
    * combination of user/sponsor/community maps to
    */
   private String communityName = null;
   /**
    * Is the value for the Community in Approval state (ie, pending)?
    */
   private boolean communityIsPending = false;
   /**
    * Trading restrictions selected by the user 
    */
   private String tradingRestrictions = null;
   /**
    * The default user id (if a user has been defined)
    */
   private String defaultUserId = null;
   /**
    * The default password (if a password has been defined) - note that the
    * password is stored in encoded form and is not viewable. This string is
    * simply the encoded string that this protocol uses.
    */
   private String defaultUserPword = null;
   /**
    * The collection of users (with ids and passwords) as sent by the profile information.
    * Each item in this collection is of type WebTraderUserInfo; null if no users were sent.
    */
   private Collection<WebTraderUserInfo> webTraderUsers = null;
   /**
    * The userIds of the users that are currently defined.
    */
   private Collection<String> webTraderUserIds = null;
   /**
    * The B2Bi processing flag from the profile.
    */
   private boolean b2BiProcessing = false;
   
   //------------- ctor ----------
   /**
    * Creates a new instance of this class.
    * <p>
    * The information for this WebTrader data is passed in using profile information.
    * 
    * @param profileEl the {@code Element} that is used to extract the
    *                  WebTrader-specific data
    */
   public WebTraderInfo(Element profileEl)
      throws PeerNetworkException
   {  
      //Make a note of the parent profile (WebTrader profile) element
      this.webtraderEl = profileEl;
      // A null profile yields an instance whose getters all return their defaults (null or false).
      if (this.webtraderEl == null)
         return;
      
      final ProfileIoUtil profileUtil = new ProfileIoUtil(new ImportExportDetails(), false);
      
      //Extract the basic profile information from the WebTrader profile
      sponsorName =
         profileUtil.getElementTextTrim(webtraderEl.element(ProfileConstant.SPONSOR.getValue()));
      communityName =
         profileUtil.getElementTextTrim(webtraderEl.element(ProfileConstant.COMMUNITY_NAME.getValue()));
      if (!StringUtils.isBlank(communityName))
      {    
         // Read only when a community name has text; the pending attribute sits on the community
         // name element.
         Attribute isPending = webtraderEl.element(ProfileConstant.COMMUNITY_NAME.getValue())
                                .attribute(ProfileConstant.COMMUNITY_PENDING.getValue());
         // Only the exact, case-sensitive value "yes" marks the community pending; "Yes" or "true"
         // leave it false.
         communityIsPending = (isPending != null && !StringUtils.isBlank(isPending.getValue())
                                && isPending.getValue().equals("yes"));
      }
      tradingRestrictions =
         profileUtil.getElementTextTrim(webtraderEl.element(ProfileConstant.TRADING_RESTRICTIONS.getValue()));
      //Extract the B2Bi processing flag
      b2BiProcessing =
         Boolean.parseBoolean(profileUtil.getElementTextTrim(webtraderEl.element(ProfileConstant.B2BI_PROCESSING.getValue())));
     
      //Gather the user accounts.
      //NOTE: the lists are only created once at least one user account is found
      Element usersEl = XmlUtil.getElement(webtraderEl
                                          ,ProfileConstant.USER_ACCTS.getValue()
                                          ,false);
      if(usersEl != null)
      {  
         List userEls = usersEl.elements(ProfileConstant.USER_ACCT.getValue());
         
         for(Object obj: userEls)
         {  
            Element userEl = (Element)obj;
            
            // The lists are created on the first user account, so both user getters return null
            // when there is no UserAccts element or it holds no user accounts.
            if(webTraderUsers == null)
            {  
               webTraderUsers = new ArrayList<WebTraderUserInfo>();
               webTraderUserIds = new ArrayList<String>();
            }
            // The inner class calls this instance's getTextFromChildElement, so it must be built
            // through an enclosing WebTraderInfo.
            WebTraderUserInfo userInfo = new WebTraderUserInfo(userEl);
            webTraderUsers.add(userInfo);
            webTraderUserIds.add(userInfo.getUserId());
            
            // When several accounts are flagged as default, the last one in document order sets
            // the default id and password.
            if(userInfo.isDefaultUser())
            {  
               defaultUserId = userInfo.getUserId();
               defaultUserPword = userInfo.getUserPasswordEncoded();
            }
         } 
      }
      
   }
   
   //------------ public "getter" methods ------------
   
   public String getSponsorName()
   {
      return sponsorName;
   }
   
   public String getCommunityName()
   {
      return communityName;
   }
   
   public boolean isCommunityApprovalPending()
   {
      return communityIsPending;
   }
   
   public String getTradingRestrictions()
   {
      return tradingRestrictions;
   }
   
   public String getDefaultUserId()
   {
      return defaultUserId;
   }
   
   public String getDefaultUserPassword()
   {
      return defaultUserPword;
   }
   
   //------------ package protected methods ----------
   
   Element getWebTraderInfoElement()
   {
      return webtraderEl;
   }
   
   // --------------- private helpers -----------        
   String getTextFromChildElement(Element parentEl, String childEl)
   {
      // Returns null when either argument is null, the child is missing or the lookup throws;
      // otherwise the child's text, trimmed.
      String result = null;

      // The null check on the parent lets callers pass an optional element straight in, as the
      // date/time lookups do.
      if (parentEl != null && childEl != null)
      {
         try
         {
            Element element = XmlUtil.getElement(parentEl, childEl, false);
            if (element != null)
            {
               result = element.getText().trim();
            }
         }
         catch (PeerNetworkException px)
         {
            // noop
         }
      }

      return result;
   }
   
   public Collection<WebTraderUserInfo> getWebTraderUsers()
   {  
      return webTraderUsers;
   }
   
   public Collection<String> getWebTraderUserIds()
   {  
      return webTraderUserIds;
   }
   
   public boolean getB2BiProcessing()
   {  
      return b2BiProcessing;
   }
   
   /**
    * Represents the information for the basic construction of a WebtradingUser.
    */
   public class WebTraderUserInfo
   {  
      /**
       * One user account from the profile. Contacts are held by position: the first added is
       * primary, the second secondary.
       */
      private String userid = null;
      /**
       * The encoded password of the user.
       */
      private String userPasswordEncoded = null;
      private String fullName = null; 
      private List<String> groups = null;
      private List<Contact> contacts = new ArrayList<Contact>();
      private boolean isDefaultUser = false;
      
      private boolean sendEmailNotification = false;
      /**
       * Defaults to enabled; it changes only when Contact1 carries a non-blank enabled value.
       */
      private boolean userEnabled = true;
      private boolean forcePasswordChange = false;
      
      // Date/time preferences copied from the profile information.
      private String timezonePref = null;
      private String timezonePrefCustom = null;
      private String dateTimeFormat = null;
      private String dateTimeFormatPattern = null;
      private String dateTimeFormatExample = null;
      private String dateTimeFormatRestrictions = null;

      
      /**
       * Builds one account from a user account element; each optional section is skipped or
       * defaulted when absent.
       */
      public WebTraderUserInfo(Element userAcctEl)
         throws PeerNetworkException
      { 
         //Extract the default user flag for this particular user's information
         isDefaultUser = 
            XmlUtil.getAttributeAsBool(userAcctEl, ProfileConstant.DEFAULT_CONTACT.getValue(), false);
         
         /* Extract the specific data from the user element:
          *                    
          *       <UserID>...</UserID>
          *       <UserPassword>...</UserPassword>
          *       <Name>...</Name>
          *       
          * Members         
          *       userid..
          *       userPasswordEncoded..
          *       fullName..
          */    
         final ProfileIoUtil profileUtil = new ProfileIoUtil(new ImportExportDetails(), false);
         userid =
            profileUtil.getElementTextTrim(userAcctEl.element(ProfileConstant.USERID.getValue()));
         userPasswordEncoded =
            profileUtil.getElementTextTrim(userAcctEl.element(ProfileConstant.PASSWORD.getValue()));
         fullName =
            profileUtil.getElementTextTrim(userAcctEl.element(ProfileConstant.NAME.getValue()));
         
         /* Extract the specific data from primary contact, if it exists...
          * 
          *       <Contact1 default="true">
          *          <PersonName>...</PersonName>
          *          <Phone type="business">...</Phone>
          *          <Email type="business">...</Email>
          *          <Notes>...</Notes>
          *       </Contact1>
          *       
          * Members         
          *       primaryContact...
          */    
         Element contact1El = userAcctEl.element(ProfileConstant.CONTACT1.getValue());
         if(contact1El != null)
         {
            // Get each of the items first
            String name = getTextFromChildElement(contact1El
                                                ,ProfileConstant.PERSON_NAME.getValue());
            String phone = getTextFromChildElement(contact1El
                                                 ,ProfileConstant.PHONE.getValue());
            String email = getTextFromChildElement(contact1El
                                                 ,ProfileConstant.EMAIL.getValue());
            String notes = getTextFromChildElement(contact1El
                                                 ,ProfileConstant.NOTES.getValue());
            
            // Now finish by constructing it all and adding it to the collection
            Contact contact1 = new Contact(StringUtils.isBlank(name) ? fullName : name
                                          ,email 
                                          ,phone
                                           );
            contact1.setNotes(notes);
            contacts.add(contact1);

            //Extract the notification preference
            Element emailEl = contact1El.element(ProfileConstant.EMAIL.getValue());
            // The notification flag is an attribute on Contact1's Email element and keeps its
            // false default when missing or blank.
            String emailNotify = (emailEl == null) ? null
               : emailEl.attributeValue(ProfileConstant.EMAIL_TYPE_NOTIFY.getValue());
            if(StringUtils.isNotBlank(emailNotify))
               sendEmailNotification = Boolean.valueOf(emailNotify).booleanValue();

            //Extract the user enabled flag
            String enabled = getTextFromChildElement(contact1El
                                                   ,ProfileConstant.ENABLED_ELEMENT.getValue());
            // Boolean.valueOf is true only for "true" in any case, so "TRUE" keeps the user
            // enabled while "yes" or "1" disables it.
            if(StringUtils.isNotBlank(enabled))
               userEnabled = Boolean.valueOf(enabled).booleanValue();

            //Extract the force password change flag
            String forcePwdChgStr = getTextFromChildElement(contact1El
                                                          ,ProfileConstant.FORCE_PASSWORD_CHANGE.getValue());
            // Same parsing as the enabled flag: any non-blank value other than "true" in any case
            // gives false.
            if(StringUtils.isNotBlank(forcePwdChgStr))
               forcePasswordChange = Boolean.valueOf(forcePwdChgStr).booleanValue();
         }
         
         /* Extract the specific data from secondary contact, if it exists...
          * 
          *       <Contact2/>
          * 
          * Members         
          *       secondaryContact...
          */    
         Element contact2El = userAcctEl.element(ProfileConstant.CONTACT2.getValue());
         // Added after Contact1, so when Contact1 is absent this contact sits at index 0 and is
         // returned as the primary.
         if(contact2El != null)
         {
            // Get each of the items first
            String name = getTextFromChildElement(contact2El
                                                ,ProfileConstant.PERSON_NAME.getValue());
            String phone = getTextFromChildElement(contact2El
                                                 ,ProfileConstant.PHONE.getValue());
            String email = getTextFromChildElement(contact2El
                                                 ,ProfileConstant.EMAIL.getValue());
            String notes = getTextFromChildElement(contact2El
                                                 ,ProfileConstant.NOTES.getValue());
            
            // Now finish by constructing it all and adding it to the collection
            Contact contact2 = new Contact(name
                                          ,email 
                                          ,phone
                                           );
            contact2.setNotes(notes);
            contacts.add(contact2);
         }
         
         /* Extract the specific data from the group list, if it exists...
          *
          *       <Groups>
          *          <GroupName>webtrade-admins-group</GroupName>
          *          <GroupName>webtrade-users-group</GroupName>
          *       </Groups>
          * 
          * Members         
          *       groups...
          */    
         Element groupsEl = userAcctEl.element(ProfileConstant.GROUPS.getValue());
         if(groupsEl != null)
         {  
            // Every child element is taken as a group name, whatever its tag.
            groups = new ArrayList<String>();
            Iterator it = groupsEl.elementIterator();
            while(it.hasNext())
            {  
               Element groupEl = (Element)it.next();
               if(groupEl != null)
               {  
                  if(groups == null)
                     groups = new ArrayList<String>();
                  //Add the group information
                  groups.add(groupEl.getText().trim());
               }
            }
         }
         else
         {
            //If no group is specified by the WebTrader user, simply set it to be a basic user
            groups = new ArrayList<String>();
            groups.add("WebTrader user");
         }

         /* Extract the specific date time formatting display information for this user
          * 
          *       <DateTimeFormat/> as...
          *       
          *       <DateTime>
          *          <DateTimePrefs>
          *             <TimezonePref>America/Phoenix</TimezonePref>
          *             <TZPrefCustomLabel>Global View - UTC</TZPrefCustomLabel>
          *             <DateTimeFormat>mm-dd-yyyy HH:MM:SS ZZZZ</DateTimeFormat>
          *             <ExampleDateTimeFormat>Examples: 01-23-2008, 12:01 AM EDT; 02-28-2008, 12:02 AM EST.</ExampleDateTimeFormat>
          *             <DateTimePrefsRestriction>webtrade</DateTimePrefsRestriction>
          *          </DateTimePrefs>
          *       </DateTime>
          * 
          * Members         
          *       timezonePref...
          *       timezonePrefCustom...
          *       dateTimeFormat...
          */    
         Element dateTimeEl = userAcctEl.element(ProfileConstant.DATE_TIME.getValue());
         // dateTimeEl may be null; each preference then stays null through the helper's null
         // check.
         timezonePref = getTextFromChildElement(dateTimeEl, ProfileConstant.TIMEZONE_PREF.getValue());
         timezonePrefCustom = getTextFromChildElement(dateTimeEl, ProfileConstant.TIMEZONE_PREF_CUSTOM.getValue());
         dateTimeFormat = getTextFromChildElement(dateTimeEl, ProfileConstant.DATETIMEFORMAT.getValue());
         dateTimeFormatExample = getTextFromChildElement(dateTimeEl, ProfileConstant.DATETIMEFORMAT_EXAMPLE.getValue());
         dateTimeFormatPattern = getTextFromChildElement(dateTimeEl, ProfileConstant.DATETIMEFORMAT_PATTERN.getValue());
         dateTimeFormatRestrictions =
            getTextFromChildElement(dateTimeEl, ProfileConstant.DATETIMEFORMAT_RESTRICTIONS.getValue());
         
      }
      
      public boolean isDefaultUser()
      {  
         return isDefaultUser;
      }
      
      public String getUserId()
      {  
         return userid;
      }
      
      public String getUserPasswordEncoded()
      {  
         return userPasswordEncoded;
      }
      
      public String getFullName()
      {  
         return fullName;
      }
      
      public String[] getUserGroups()
      {
         // Returns a new array each call, so changes to it do not touch the stored list.
         return groups.toArray(new String[groups.size()]);
      }
      
      public Contact getPrimaryContact()
      {  
         Contact contact = null;
         
         // Index 0 holds whichever contact was added first, which is Contact2 when Contact1 is
         // absent.
         if(contacts != null && contacts.size() > 0)
            contact = contacts.get(0);
         
         return contact;
      }
      
      public Contact getSecondaryContact()
      {  
         Contact contact = null;
         
         // Non-null only when both Contact1 and Contact2 were present.
         if(contacts != null && contacts.size() > 1)
            contact = contacts.get(1);
         
         return contact;
      }

      public String getTimezonePref()
      {
         return timezonePref;
      }

      public String getTimezonePrefCustom()
      {
         return timezonePrefCustom;
      }

      public String getDateTimeFormat()
      {
         return dateTimeFormat;
      }
      public String getDateTimeFormatPattern()
      {
         return dateTimeFormatPattern;
      }
   
      public String getDateTimeFormatExample()
      {
         return dateTimeFormatExample;
      }
   
      public String getDateTimeFormatRestrictions()
      {
         return dateTimeFormatRestrictions;
      }

      public boolean getSendEmailNotification()
      {  
         return sendEmailNotification;
      }
      
      public boolean getUserEnabled()
      {
         return userEnabled;
      }

      public boolean getForcePasswordChange()
      {  
         return forcePasswordChange;
      }
      
      public String toString()
      {  
         StringBuilder sb = new StringBuilder();
         
         sb.append("WebTraderUserInfo: ");
         sb.append("userid:").append(getUserId()).append("; ");
         sb.append("isDefaultUser:").append(isDefaultUser()).append("; ");
         sb.append("primaryContact:").append(getPrimaryContact());
         
         return sb.toString();
      }
      
   }

}
