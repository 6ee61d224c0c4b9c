/*
 * Sends an alert as email, picking sender and recipients from the company involved in the alert,
 * and stores that setup as an OpenJPA entity. Each invoke overload finds a local company from the
 * first source data's routing ids, then takes the FROM address from that company's Email protocol
 * or contact, or from the "default" community parameters. It then resolves the TO list, builds a
 * subject and hands sending to an EmailAction that uses the stored formatter. Managed fields are
 * read and written through the pcGet/pcSet accessors so an attached StateManager can load and
 * track them. Externalizable serialization writes fields in a fixed order that readExternal reads
 * back in the same order.
 */
package com.elronor.tradingengine.alerts.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.AlertDefinition;
import com.elronor.alerts.DataElement;
import com.elronor.alerts.DataType;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.SourceData;
import com.elronor.alerts.actions.AbstractAlertAction;
import com.elronor.alerts.actions.EmailAction;
import com.elronor.alerts.actions.formatters.AlertFormatter;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;
import com.elronor.tradingengine.alerts.config.CommunityParameterCache;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;

/**
 * Joined inheritance: this class's columns live in CommunityEmailActions, whose OID column joins
 * to the parent table's key.
 */
@Entity
@Table(name = "CommunityEmailActions")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy= InheritanceType.JOINED)
public class CommunityEmailAction extends AbstractAlertAction implements PersistenceCapable, Externalizable{
  private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.alerts.actions.CommunityEmailAction");

  /**
   * Element names looked up in the first SourceData; getCompanyRoutingId tries the sender id
   * before the receiver id.
   */
  public static final String RECEIVER_ID = "Message.ReceiverRoutingId";
  public static final String SENDER_ID = "Message.SenderRoutingId";
  /**
   * Only the SourceData at this position is ever read, so later entries in a source-data list
   * never affect the email.
   */
  public static final int SOURCE_DATA_INDEX = 0;

  /**
   * The formatter belongs to this action: it is persisted and removed with it, and deleted when no
   * longer referenced. Because it loads lazily, code reads it through pcGetformatter so the
   * StateManager can fetch it first.
   */
  @OneToOne(fetch=FetchType.LAZY, cascade={CascadeType.PERSIST, CascadeType.REMOVE})
  @JoinColumn(name = "FormatterOID", nullable = false)
  @Dependent(value=true)
  private AlertFormatter formatter;

  /**
   * Holds either a literal comma-separated address list or a parameter reference in braces, such
   * as {AlertRecipients}, which getToAddresses resolves per company.
   */
  @Column(name ="ToEmailAddresses")
  private String toEmailAddress;

  /**
   * Create a new CommunityEmailAction.
   * @param toAddress Address, or a parameter, to send the email.  Format is {CommunityParameterName}
   * @param formatter Formatter to apply to the message content.
   */
  public CommunityEmailAction(String toAddress, AlertFormatter formatter){
    // Fields are set directly because no StateManager is attached to a freshly built instance.
    this.toEmailAddress = toAddress;
    this.formatter = formatter;
  }

  /**
   * The no-argument form is used by copy, by pcNewInstance, by the registry template in the static
   * block and by Externalizable reads.
   */
  public CommunityEmailAction(){
  }

  /**
   * Build an email from the ActiveAlert and send it.
   * @param activeAlert the AlertDefinition and SourceData to use.
   */
  public void invoke(ActiveAlert activeAlert){
    // The definition null check guards only this log line.
    if(logger.isDebugEnabled() && activeAlert.getAlertDefinition() != null)
      logger.debug("Build email for alert: "+activeAlert.getAlertDefinition().getName()+"; "+getSourceDataValue("Event.Name", activeAlert.getSourceData()));

    String FromEmailAddress;
    // The routing id drives both address lookups; when it is blank, FROM and TO come from the
    // "default" company's parameters.
    String companyRoutingId = getCompanyRoutingId(activeAlert.getSourceData());
    if (StringUtil.isNullEmptyOrBlank(companyRoutingId)) {
      logger.debug("Company routing ID not found in active alert.  Using default FROM address.");
      FromEmailAddress = CommunityParameterCache.getInstance().getParameter("default", "FromEmailAddress");
      if (StringUtil.isNullEmptyOrBlank(FromEmailAddress)) {
        logger.warn("No FROM email address found. Configure a FromEmailAddress parameter set in the default company.");
        // A missing sender ends the action quietly with a warning; no exception reaches the
        // caller.
        return;
      }
    } else {
      logger.debug("Company routing ID found in active alert.  Using company configured FROM address.");
      // getFromAddress returns null when the party is missing or the lookup fails, so those cases
      // also stop here.
      FromEmailAddress = getFromAddress(companyRoutingId);
      if (StringUtil.isNullEmptyOrBlank(FromEmailAddress)) {
        logger.warn("No FROM email address found. Configure an EMAIL transport on the company with routing Id (" + companyRoutingId + ").");
        return;
      }
    }

    // The formatter is read through the accessor so a lazily loaded formatter is fetched before
    // EmailAction uses it.
    EmailAction emailAction = new EmailAction(pcGetformatter(this), FromEmailAddress);
    //
    // Add the subject
    //
    String msgSubject = buildSubject(activeAlert.getAlertDefinition(), activeAlert.getSourceData());
    emailAction.setSubject(msgSubject);
    //
    // Add the To address info
    //
    String[] emailList = getToAddresses(companyRoutingId);
    // split always returns at least one entry for a non-null string, so only a null lookup gives
    // an empty array; a blank parameter value gives one empty address.
    if (emailList.length == 0) {
      logger.debug("No TO email address found.  Ensure that configuration is correct and there are default company settings.");
      return;
    } else {
      for (String emailAddress : emailList) {
        if (logger.isDebugEnabled()) {
          logger.debug("Adding TO address " + emailAddress);
        }
        emailAction.addEmailAddress(emailAddress);
      }

    }
    // EmailAction does the formatting and sending with the subject, sender and recipients set
    // above.
    emailAction.invoke(activeAlert);
  }

  /**
   * Build an email from the in process alert and send it.
   * @param inprocessAlert the InProcessAlert to use.
   */
  public void invoke(InprocessAlert inprocessAlert){

    // Same steps as the ActiveAlert overload but over getAllSourceData, so a change to either path
    // usually needs mirroring in the other.
    if(logger.isDebugEnabled() && inprocessAlert.getAlertDefinition() != null)
      logger.debug("Build email for alert: "+inprocessAlert.getAlertDefinition().getName()+"; "+getSourceDataValue("Event.Name", inprocessAlert.getAllSourceData()));

    String FromEmailAddress;
    String companyRoutingId = getCompanyRoutingId(inprocessAlert.getAllSourceData());
    if (StringUtil.isNullEmptyOrBlank(companyRoutingId)) {
      logger.debug("Company routing ID not found in active alert.  Using default FROM address.");
      FromEmailAddress = CommunityParameterCache.getInstance().getParameter("default", "FromEmailAddress");
      if (StringUtil.isNullEmptyOrBlank(FromEmailAddress)) {
        logger.warn("No FROM email address found. Configure a FromEmailAddress parameter set in the default company.");
        return;
      }
    } else {
      logger.debug("Company routing ID found in active alert.  Using company configured FROM address.");
      FromEmailAddress = getFromAddress(companyRoutingId);
      if (StringUtil.isNullEmptyOrBlank(FromEmailAddress)) {
        logger.warn("No FROM email address found. Configure an EMAIL transport on the company with routing Id (" + companyRoutingId + ").");
        return;
      }
    }

    EmailAction emailAction = new EmailAction(pcGetformatter(this), FromEmailAddress);
    //
    // Add the subject
    //
    String msgSubject = buildSubject(inprocessAlert.getAlertDefinition(), inprocessAlert.getAllSourceData());
    emailAction.setSubject(msgSubject);
    //
    // Add the To address info
    //
    String[] emailList = getToAddresses(companyRoutingId);
    if (emailList.length == 0) {
      logger.debug("No TO email address found.  Ensure that configuration is correct and there are default company settings.");
      return;
    } else {
      for (String emailAddress : emailList) {
        if (logger.isDebugEnabled()) {
          logger.debug("Adding TO address " + emailAddress);
        }
        emailAction.addEmailAddress(emailAddress);
      }

    }
    // Sending is delegated with the in-process alert rather than an ActiveAlert.
    emailAction.invoke(inprocessAlert);
  }

  /**
   * Example: definition "PriceDrop", level "3" and event "Threshold" give "PriceDrop  Level 3
   * Threshold", with two spaces after the name because " " is followed by " Level ". Missing
   * elements become empty strings.
   */
  private String buildSubject(AlertDefinition definition, List sourceDataList) {
    StringBuilder msgSubject = new StringBuilder().append(definition.getName());
    msgSubject.append(" ");
    // Get the event level for the subject
    msgSubject.append(" Level ");
    msgSubject.append(getSourceDataValue("Event.EventLevel", sourceDataList));
    msgSubject.append(" ");
    msgSubject.append(getSourceDataValue("Event.Name", sourceDataList));
    return msgSubject.toString();
  }

  /**
   * Returns the first enabled Email exchange point's mail-to address, else the party contact's
   * email, else null when the party is missing or lookup throws.
   */
  private String getFromAddress(String companyRoutingId){
    String fromAddress = null;
    try {
      // The cast to LocalParty relies on callers passing ids from getCompanyRoutingId, which only
      // returns ids of local parties.
      LocalParty localParty = (LocalParty) PartyManagerFactory.getPartyManager().getPartyByRoutingId(companyRoutingId);
      if(localParty == null){
        logger.warn("Party with id ("+companyRoutingId+") is missing.  Alert action stopped.");
        return null;
      }
      Collection businessProtocols = localParty.getPublicBusinessProtocols();
      Iterator i = businessProtocols.iterator();
      // The loop ends as soon as any non-null address is found, even a blank one; a blank value
      // then falls through to the contact email below.
      while(i.hasNext() && fromAddress == null) {
        BusinessProtocol bp = (BusinessProtocol) i.next();
        // The protocol type is compared case-insensitively, so "EMAIL" and "email" both match.
        if (bp.getType().equalsIgnoreCase("Email")) {
          // check for exchange point
          ExchangePoint ep = bp.getExchangePointIfEnabled();
          if (ep != null) {
            // The exchange point's mail-to address serves as the sender for alerts from this
            // company.
            if(ep instanceof SmtpServerExchangePoint)
              fromAddress = ((SmtpServerExchangePoint)ep).getMailTo();
            else
              fromAddress = ((SmtpExchangePoint)ep).getMailTo();
          }
        }
      }
      // Blank as well as null triggers the contact fallback.
      if (StringUtil.isNullEmptyOrBlank(fromAddress)){
        logger.debug("No EMAIL business protocol found in local party (" + companyRoutingId + ").  Using the contact email address.");
        fromAddress = localParty.getContact().getEmail();
      }
      if (logger.isDebugEnabled()) {
        logger.debug("Using FROM email address: "  + fromAddress);
      }
    }catch(PartyManagerException pme){
      // The error is logged and null returned, which invoke treats as having no FROM address.
      logger.error("Error retrieving party",pme);
      return null;
    }
    return fromAddress;
  }

  private String[] getToAddresses(String companyRoutingId){
    String commaSeparatedAddresses = null;

    if (getToEmailAddress().startsWith("{") && getToEmailAddress().endsWith("}")){
      // Strips the surrounding braces to get the parameter name.
      String parameterName = getToEmailAddress().substring(1,getToEmailAddress().length()-1);
      commaSeparatedAddresses = CommunityParameterCache.getInstance().getParameter(companyRoutingId, parameterName);
      if(StringUtil.isNullEmptyOrBlank(commaSeparatedAddresses)){
        commaSeparatedAddresses = CommunityParameterCache.getInstance().getParameter("default", parameterName);
      }
    } else {
      commaSeparatedAddresses = getToEmailAddress();
    }
    return commaSeparatedAddresses == null ? new String[0]: commaSeparatedAddresses.split(",");
  }

  /**
   * Going through the accessor lets the StateManager load the field when the entity is attached.
   */
  public String getToEmailAddress(){
    return pcGettoEmailAddress(this);
  }

  public AlertFormatter getFormatter(){
    return pcGetformatter(this);
  }

  /**
   * Builds an unmanaged instance and fills it through copyInto.
   */
  public Object copy(){
    CommunityEmailAction copy = new CommunityEmailAction();
    copyInto(copy);
    return copy;
  }

  /**
   * Copies only this class's two fields; dest must be a CommunityEmailAction or the cast throws
   * ClassCastException.
   */
  public void copyInto(Object dest){
    CommunityEmailAction copy = (CommunityEmailAction) dest;
    pcSettoEmailAddress(copy, pcGettoEmailAddress(this));
    // The formatter is copied rather than shared, since it is a dependent one-to-one owned by
    // exactly one action.
    pcSetformatter(copy, (AlertFormatter) pcGetformatter(this).copy());
  }

  /**
   * Returns the sender id if it names a local party, otherwise the receiver id if that is local,
   * otherwise null. A lookup error on the sender is ignored and the receiver is tried; an error on
   * the receiver is logged.
   */
  private String getCompanyRoutingId(List sourceDataList) {
    String companyRoutingId;
    // First try using the sender routing ID
    try {
        companyRoutingId = getSourceDataValue(SENDER_ID, sourceDataList);
        Party party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(companyRoutingId);
        if (party != null && party.isLocal()){
          return companyRoutingId;
        }
    } catch (PartyManagerException e) {
    }

    // Next try using the receiver routing ID
    try {
      companyRoutingId = getSourceDataValue(RECEIVER_ID, sourceDataList);
      Party party = PartyManagerFactory.getPartyManager().getPartyByRoutingId(companyRoutingId);
      if (party != null && party.isLocal()){
        return companyRoutingId;
      }
    } catch (PartyManagerException e) {
      logger.error("Error getting party", e);
    }

    return null;
  }
  /**
   * Returns "" for a null list or a missing element; otherwise the element value is converted with
   * DataType.toString.
   */
  private String getSourceDataValue(String elementName, List sourceDataList){
    if (sourceDataList == null) {
      return "";
    }
    //
    // get the SourceData at index 0.
    //
    SourceData src = (SourceData) sourceDataList.get(SOURCE_DATA_INDEX);
    DataElement d = src.getData(elementName);
    return d == null ? "" : DataType.toString(d.getValue());
  }
  /**
   * Class objects are cached here on first use by the static initialisers below.
   */
  static Class abstractAlertActionClass, alertFormatterClass, stringClass, communityEmailActionClass;

  /**
   * This class's managed fields are numbered after the superclass's. If the superclass manages 4
   * fields, formatter is 4 and toEmailAddress is 5.
   */
  private static int pcInheritedFieldCount = AbstractAlertAction.pcGetManagedFieldCount();
  /**
   * Names, types and flags are parallel arrays whose order must match the case numbers in the pc*
   * switch statements.
   */
  private static String[] pcFieldNames = { "formatter", "toEmailAddress" };
  private static Class[] pcFieldTypes = new Class[] {
      (alertFormatterClass != null) ? alertFormatterClass : (alertFormatterClass = classForName("com.elronor.alerts.actions.formatters.AlertFormatter")),
      (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")) };
  /**
   * One flag byte per managed field, in the same order as pcFieldNames.
   */
  private static byte[] pcFieldFlags = new byte[] { 21, 26 };
  private static Class pcPCSuperclass = (abstractAlertActionClass != null) ? abstractAlertActionClass
      : (abstractAlertActionClass = classForName("com.elronor.alerts.actions.AbstractAlertAction"));

  static {
    // Registers field metadata and a template instance with OpenJPA when the class loads.
    PCRegistry.register((communityEmailActionClass != null) ? communityEmailActionClass
        : (communityEmailActionClass = classForName("com.elronor.tradingengine.alerts.actions.CommunityEmailAction")), pcFieldNames, pcFieldTypes,
        pcFieldFlags, pcPCSuperclass, "CommunityEmailAction", new CommunityEmailAction());
  }

  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  /**
   * Failure surfaces as NoClassDefFoundError, so a missing class breaks static initialisation.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError err = new NoClassDefFoundError(e.getMessage());
      throw err;
    }
  }

  protected void pcClearFields() {
    super.pcClearFields();
    this.formatter = null;
    this.toEmailAddress = null;
  }

  /**
   * When cleared is true, fields are reset before the StateManager and key fields from oid are
   * attached.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean cleared) {
    CommunityEmailAction result = new CommunityEmailAction();
    if (cleared) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public PersistenceCapable pcNewInstance(StateManager sm, boolean cleared) {
    CommunityEmailAction result = new CommunityEmailAction();
    if (cleared) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  /**
   * Total managed fields: this class's two plus all inherited ones.
   */
  protected static int pcGetManagedFieldCount() {
    return 2 + AbstractAlertAction.pcGetManagedFieldCount();
  }

  /**
   * Takes an absolute field index. Example: with 4 inherited fields, index 5 becomes local 1 and
   * replaces toEmailAddress, while index 2 becomes -2 and is passed back to the superclass as 2.
   */
  public void pcReplaceField(int index) {
    index -= pcInheritedFieldCount;
    if (index < 0) {
      super.pcReplaceField(index + pcInheritedFieldCount);
      return;
    }
    switch (index) {
    case 0:
      this.formatter = ((AlertFormatter) this.pcStateManager.replaceObjectField(this, index + pcInheritedFieldCount));
      return;
    case 1:
      this.toEmailAddress = this.pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
      return;
    }
    // Any local index other than 0 or 1 is rejected.
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] indices) {
    for (int index = 0; index < indices.length; index++) {
      pcReplaceField(indices[index]);
    }
  }

  /**
   * Hands the current value of the indexed field to the StateManager, splitting indexes the same
   * way as pcReplaceField.
   */
  public void pcProvideField(int index) {
    index -= pcInheritedFieldCount;
    if (index < 0) {
      super.pcProvideField(index + pcInheritedFieldCount);
      return;
    }
    switch (index) {
    case 0:
      this.pcStateManager.providedObjectField(this, index + pcInheritedFieldCount, this.formatter);
      return;
    case 1:
      this.pcStateManager.providedStringField(this, index + pcInheritedFieldCount, this.toEmailAddress);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] indices) {
    for (int index = 0; index < indices.length; index++) {
      pcProvideField(indices[index]);
    }
  }

  /**
   * Copies raw field values from obj without notifying any StateManager.
   */
  protected void pcCopyField(CommunityEmailAction obj, int index) {
    index -= pcInheritedFieldCount;
    if (index < 0) {
      super.pcCopyField(obj, index + pcInheritedFieldCount);
      return;
    }
    switch (index) {
    case 0:
      this.formatter = obj.formatter;
      return;
    case 1:
      this.toEmailAddress = obj.toEmailAddress;
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcCopyFields(Object obj, int[] indices) {
    CommunityEmailAction other = (CommunityEmailAction) obj;
    // Both instances must share the same StateManager, and it must not be null.
    if (other.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int index = 0; index < indices.length; index++) {
      pcCopyField(other, indices[index]);
    }
  }

  /**
   * accessingField gives the StateManager a chance to load the field before the raw value is
   * returned.
   */
  private static final AlertFormatter pcGetformatter(CommunityEmailAction instance) {
    if (instance.pcStateManager == null) {
      return instance.formatter;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return instance.formatter;
  }

  /**
   * With a StateManager attached, the value is not assigned here; the StateManager records the
   * change from the old value to the new one.
   */
  private static final void pcSetformatter(CommunityEmailAction instance, AlertFormatter val) {
    if (instance.pcStateManager == null) {
      instance.formatter = val;
      return;
    }
    instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.formatter, val, 0);
  }

  private static final String pcGettoEmailAddress(CommunityEmailAction instance) {
    if (instance.pcStateManager == null) {
      return instance.toEmailAddress;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
    return instance.toEmailAddress;
  }

  /**
   * Same pattern as pcSetformatter, for the string field at local index 1.
   */
  private static final void pcSettoEmailAddress(CommunityEmailAction instance, String val) {
    if (instance.pcStateManager == null) {
      instance.toEmailAddress = val;
      return;
    }
    instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.toEmailAddress, val, 0);
  }

  /**
   * Reads in exactly the order writeExternal writes: detached state, StateManager, the four
   * inherited values, then formatter and toEmailAddress.
   */
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    pcReadUnmanaged(in);
    this.pcSetDetachedState(in.readObject());
    this.pcReplaceStateManager((StateManager) in.readObject());
    this.isEnabled = in.readBoolean();
    this.isInternallyDisabled = in.readBoolean();
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.formatter = ((AlertFormatter) in.readObject());
    this.toEmailAddress = ((String) in.readObject());
  }

  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }

  /**
   * If an attached StateManager reports it wrote the object itself, the remaining fields are
   * skipped.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    if (this.pcStateManager != null) {
      boolean merged = this.pcStateManager.writeDetached(out);
      if (merged) {
        return;
      }
    } else {
      out.writeObject(this.pcGetDetachedState());
      // A null placeholder fills the StateManager slot so the second readObject in readExternal
      // stays aligned.
      out.writeObject(null);
    }
    out.writeBoolean(this.isEnabled);
    out.writeBoolean(this.isInternallyDisabled);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeObject(this.formatter);
    out.writeObject(this.toEmailAddress);
  }

  protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
  }
}
