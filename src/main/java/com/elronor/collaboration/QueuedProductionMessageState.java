/*
 * Marks a message as queued for production: entering the state stores the message and publishes a
 * QueuedProduction event, and the state asks for no backup. The rest implements OpenJPA's
 * PersistenceCapable contract for a class that adds no persistent fields of its own, so every
 * valid field index is handed to MessageState. Serialization writes the detached state, the state
 * manager and then the inherited fields in one fixed order that reading must follow. The static
 * initializer registers the class with PCRegistry when the class loads.
 */
package com.elronor.collaboration;

import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class QueuedProductionMessageState
extends MessageState
implements PersistenceCapable, Externalizable
{
 
	/**
	 * Cached class references used by the persistence enhancement.
	 */
	static Class messageStateClass;
	/**
	 * Set by the static initializer below, which loads the class by name if this reference is
	 * still null.
	 */
	static Class queuedProductionMessageStateClass;
	/**
	 * State name for QueuedProduction
	 */
	public static final String TYPE = "QueuedProduction";
	
	/**
	 * Messages in this state are not backed up.
	 */
	public boolean getDoBackup() 
	{
		return false;
	} 

	/**
	 * Return name of state.
	 */
	public String getName() 
	{
		return TYPE;
	}

	/**
	 * Stores the message and publishes a QueuedProduction event.
	 */
	public void enter()
	{
		// The superclass entry logic runs first, then the message is stored, and only then is the
		// event published, so if either earlier step throws, no event is sent.
		super.enter();
		storeMessage();
		Event.publish( EventType.Messaging_Message_QueuedProduction, getMessage() );
		return;
	}

public int pcGetEnhancementContractVersion()
{
return 2; }
static Class classForName(String name)  {
// Turns the checked ClassNotFoundException into a NoClassDefFoundError, so a missing class fails
// class initialization without needing a throws clause.
try { return Class.forName(name); }
catch (ClassNotFoundException e) { throw new NoClassDefFoundError (e.getMessage()); } }
protected void pcClearFields()  {
super.pcClearFields(); }
public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
// The new instance is bound to the given state manager; when clear is true its inherited fields
// are reset first, and its key fields are then filled from the object id.
QueuedProductionMessageState result= new QueuedProductionMessageState();
if (clear)
result.pcClearFields();
result.pcStateManager= sm;
result.pcCopyKeyFieldsFromObjectId(oid);
return result; }
public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
QueuedProductionMessageState result= new QueuedProductionMessageState();
if (clear)
result.pcClearFields();
result.pcStateManager= sm;
return result; }
/**
 * Read once at class load: indexes below this count belong to MessageState, and because this class
 * adds none, this count is also the first index that is rejected.
 */
private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
private static String[] pcFieldNames = new String[0];
private static Class[] pcFieldTypes = new Class[0];
private static byte[] pcFieldFlags = new byte[0];
private static Class pcPCSuperclass = (messageStateClass != null)? messageStateClass
:
(messageStateClass= classForName("com.elronor.collaboration.MessageState"));
protected static int pcGetManagedFieldCount()  {
return 0 + MessageState.pcGetManagedFieldCount(); }
public void pcReplaceField(int index)  {
// Example: if MessageState manages 12 fields, index 11 gives i = -1 and goes to the superclass,
// while index 12 gives i = 0, reaches the default branch and throws.
int i = index - pcInheritedFieldCount;
if (i < 0) { super.pcReplaceField(index);  return; }
switch (i) {
default:
throw new IllegalArgumentException(); }}
public void pcReplaceFields(int[] indices) {
int length = indices.length;
for (int i=0;i<length;i++)
pcReplaceField(indices[i]); }
public void pcProvideField(int index)  {
int i = index - pcInheritedFieldCount;
if (i < 0) { super.pcProvideField(index);  return; }
switch (i) {
default:
throw new IllegalArgumentException(); }}
public void pcProvideFields(int[] indices) {
int length = indices.length;
for (int i=0;i<length;i++)
pcProvideField(indices[i]); }
protected void pcCopyField(QueuedProductionMessageState from, int index) {
int i = index - pcInheritedFieldCount;
if (i < 0) { super.pcCopyField(from, index);  return; }
switch (i) {
default:
throw new IllegalArgumentException(); }}
public void pcCopyFields(Object from, int[] indices) {
QueuedProductionMessageState f = (QueuedProductionMessageState) from;
// Both objects must share one state manager, and it must not be null, before any field is copied.
if (f.pcStateManager != pcStateManager)
throw new IllegalArgumentException();
if (pcStateManager == null)
throw new IllegalStateException();
int length = indices.length;
for (int i=0;i<length;i++)
pcCopyField(f, indices[i]); }
/**
 * Reads in exactly the order writeExternal writes: unmanaged data, detached state, state manager,
 * then the fields alphabetically from backupFilename to type, so a change to either method must be
 * mirrored in the other.
 */
public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
pcReadUnmanaged (in);
pcSetDetachedState(in.readObject());
pcReplaceStateManager((StateManager) in.readObject());
this.backupFilename = ((java.lang.String)in.readObject());
this.currentExchangePoint = ((com.elronor.collaboration.transport.ExchangePoint)in.readObject());
this.data = ((java.lang.String)in.readObject());
this.index = in.readLong();
this.jpaId = in.readLong();
this.jpaVersion = in.readInt();
this.message = ((com.elronor.collaboration.Message)in.readObject());
this.messageContentSize = in.readLong();
this.previousState = ((com.elronor.collaboration.MessageState)in.readObject());
this.transitionTime = in.readLong();
this.type = ((java.lang.String)in.readObject()); }
protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
super.pcReadUnmanaged(in); }
public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
pcWriteUnmanaged(out);
// With a state manager, writeDetached may write the whole detached form; if it returns true
// nothing more is written, otherwise the fields below still follow.
if (pcStateManager != null)  {
if (pcStateManager.writeDetached(out))
return; }
else  {
out.writeObject(pcGetDetachedState());
out.writeObject(null); }
out.writeObject(this.backupFilename);
out.writeObject(this.currentExchangePoint);
out.writeObject(this.data);
out.writeLong(this.index);
out.writeLong(this.jpaId);
out.writeInt(this.jpaVersion);
out.writeObject(this.message);
out.writeLong(this.messageContentSize);
out.writeObject(this.previousState);
out.writeLong(this.transitionTime);
out.writeObject(this.type); }
protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
super.pcWriteUnmanaged(out); }
static  {
// Both branches register the same class with empty field metadata and MessageState as the
// persistent superclass; the else branch first resolves the class reference by name.
if (QueuedProductionMessageState.queuedProductionMessageStateClass != null) {
PCRegistry.register(QueuedProductionMessageState.queuedProductionMessageStateClass, 
    QueuedProductionMessageState.pcFieldNames, 
    QueuedProductionMessageState.pcFieldTypes, 
    QueuedProductionMessageState.pcFieldFlags, 
    QueuedProductionMessageState.pcPCSuperclass, 
    "QueuedProductionMessageState", 
    new QueuedProductionMessageState ()); }
else {
QueuedProductionMessageState.queuedProductionMessageStateClass = classForName("com.elronor.collaboration.QueuedProductionMessageState");
PCRegistry.register(QueuedProductionMessageState.queuedProductionMessageStateClass, 
    QueuedProductionMessageState.pcFieldNames, 
    QueuedProductionMessageState.pcFieldTypes, 
    QueuedProductionMessageState.pcFieldFlags, 
    QueuedProductionMessageState.pcPCSuperclass, 
    "QueuedProductionMessageState", 
    new QueuedProductionMessageState ()); }}
protected transient boolean pcVersionInit;
}
