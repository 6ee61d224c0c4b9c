package com.elronor.collaboration.transport.x400;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.subsystem.SubsystemSettings;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * Maintains the necessary values used to start the X400 subsystem. This
 * includes the Message Transfer Agent (MTA) associated with an X400 User Agent
 * (UA), and the OSITP.
 */
@Entity
@Table (name = "X400SubsystemSettings")
@PrimaryKeyJoinColumn (name = "OID")
@Inheritance (strategy = InheritanceType.JOINED)
public abstract class X400SubsystemSettings extends SubsystemSettings {

    /**
     * Default RemoteMessageTransferAgent to be used for this
     * LocalMessageTransferAgent. This field gets set automatically when a
     * RemoteMessageTransferAgent is added while no default is set.
     */
    @OneToOne (cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn (name = "DefaultRemoteMTAOID")
    protected RemoteMessageTransferAgent defaultRemoteMTA;
    
    /**
     * List of external MessageStoreP7 objects.
     */
    @OneToMany (
        cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY,
        mappedBy = "owningX400SubsystemSettings")
    @ElementDependent (true)
    protected List<MessageStoreP7>    externalMSP7s         = new ArrayList<MessageStoreP7>();
    
    /**
     * The local MTA associated with the UA.
     */
    @OneToOne (
        cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn (name = "LocalMessageTransferAgentOID", nullable = false)
    @Dependent (true)
    protected LocalMessageTransferAgent localMessageTransferAgent = new LocalMessageTransferAgent();
    
    /**
     * The OSITP, Open System Interconnect Transport Protocol information.
     */
    @OneToOne (
        cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn (name = "OSITPOID", nullable = false)
    @Dependent (true)
    protected OSITP                   ositp                 = new OSITP();
    
    /**
     * The System Starter port number.
     */
    @Column (name = "SysStarterPort")
    protected int                     sysStarterPort;
    
    /**
     * The internal MessageStore associated with this X400SubsystemSettings.
     */
    @OneToOne (
        cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn (name = "MessageStoreOID", nullable = false)
    @Dependent (true)
    protected MessageStore            messageStore           = new MessageStore();
    
    /**
     * List of external RemoteMessageTransferAgent objects that this MTA can
     * route to.
     */
    @OneToMany (
        cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY,
        mappedBy = "owningX400SubsystemSettings")
    @ElementDependent (true)
    protected List<RemoteMessageTransferAgent> remoteMTAs = new ArrayList<RemoteMessageTransferAgent>();
    
    /**
     * Returns the user agent of this subsystem.
     *
     * @return
     *         An <code>X400UserAgent</code>
     */
    public abstract X400UserAgent getUserAgent();
    
    /**
     * Returns the X435 user agent of this subsystem.
     *
     * @return
     *         An <code>X435UserAgent</code>, or <code>null</code> if there is none
     */
    public X435UserAgent getX435UserAgent() {
        // Returns null by default. A subclass overrides this when it has an X435 user agent.
        return null;
    }
    
    /**
     * Returns the X420 user agent of this subsystem.
     *
     * @return
     *         An <code>X420UserAgent</code>, or <code>null</code> if there is none
     */
    public X420UserAgent getX420UserAgent() {
        // Returns null by default. A subclass overrides this when it has an X420 user agent.
        return null;
    }
    
    /**
     * Returns the default <code>RemoteMessageTransferAgent</code> for 
     * this local. 
     * 
     * @return
     *         the default Message Transfer Agent
     */
    public RemoteMessageTransferAgent getDefaultRemoteMTA() {
        return defaultRemoteMTA;
    }
    
    /**
     * Sets the default {@link RemoteMessageTransferAgent} for this local.
     * 
     * @param defaultRemoteMTA
     *            The default <code>RemoteMessageTransferAgent</code> to set.
     */
    public void setDefaultRemoteMTA(RemoteMessageTransferAgent defaultRemoteMTA) {
        // No check is made that the agent is in remoteMTAs, and it is not added to that list.
        this.defaultRemoteMTA = defaultRemoteMTA;
    }
    
    /**
     * Gets the external message stores.
     * 
     * @return
     *         The external message stores.
     */
    public List<MessageStoreP7> getExternalMSP7s() {
        return this.externalMSP7s;
    }
    
    /**
     * Returns the local message transfer agent.
     * 
     * @return the local message transfer agent.
     */
    public LocalMessageTransferAgent getLocalMessageTransferAgent() {
        return localMessageTransferAgent;
    }
    
    /**
     * Sets the local message transfer agent.
     * 
     * @param localMessageTransferAgent
     *            the local message transfer agent to set.
     */
    public void setLocalMessageTransferAgent(LocalMessageTransferAgent localMessageTransferAgent) {
        this.localMessageTransferAgent = localMessageTransferAgent;
    }
    
    /**
     * Returns the {@link MessageStore} object.
     * 
     * @return
     *         A <code>MessageStore</code> object.
     */
    public MessageStore getMessageStore() {
        return messageStore;
    }
    
    /**
     * Sets the messgage store.
     * 
     * @param messageStore
     *            the message store
     */
    public void setMessageStore(MessageStore messageStore) {
        this.messageStore = messageStore;
    }
    
    /**
     * Returns the {@link OSITP} object.
     * 
     * @return
     *         An <code>OSITP</code> object.
     */
    public OSITP getOsitp() {
        return ositp;
    }
    
    /**
     * Sets the {@link OSITP} object on this local.
     * 
     * @param ositp
     *            The <code>OSITP</code> to set.
     */
    public void setOsitp(OSITP ositp) {
        this.ositp = ositp;
    }
    
    /**
     * Returns the list of {@link RemoteMessageTransferAgent} objects.
     * 
     * @return
     *         A <code>List</code> of <code>RemoteMessageTransferAgent</code>
     *         objects.
     */
    public List<RemoteMessageTransferAgent> getRemoteMTAs() {
        return remoteMTAs;
    }
    
    /**
     * Gets the system starter communication port.
     * 
     * @return
     *         The system starter communication port.
     */
    public int getSysStarterPort() {
        return sysStarterPort;
    }
    
    /**
     * Sets the system starter communication port.
     * 
     * @param sysStarterPort
     *            The system starter communication port to set.
     */
    public void setSysStarterPort(int sysStarterPort) {
        this.sysStarterPort = sysStarterPort;
    }
    
    /**
     * Compares this <code>X400SubsystemSettings</code> object to the
     * specified object. The result is <code>true</code> if and only if the
     * argument is not <code>null</code> and is equal to this object.
     * 
     * @param that
     *            The object to compare against.
     * @return
     *         Whether the parameter is equal to this object.
     */
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        
        // instanceof accepts any subclass, so settings of different concrete types can compare
        // equal here, provided super.equals agrees.
        if (!(that instanceof X400SubsystemSettings)) {
            return false;
        }
        
        if (!super.equals(that)) {
            return false;
        }
        
        X400SubsystemSettings thatX400SubsystemSettings = (X400SubsystemSettings) that;
        if (this.sysStarterPort != thatX400SubsystemSettings.sysStarterPort) {
            return false;
        }
        
        // The lists compare element by element in order, so the same MTAs or stores in a different
        // order are not equal. defaultRemoteMTA is not part of equality.
        if (this.externalMSP7s != null
                ? !(this.externalMSP7s.equals(thatX400SubsystemSettings.externalMSP7s))
                : thatX400SubsystemSettings.externalMSP7s != null) {
            return false;
        }

        if (this.localMessageTransferAgent != null
                ? !(this.localMessageTransferAgent
                        .equals(thatX400SubsystemSettings.localMessageTransferAgent))
                : thatX400SubsystemSettings.localMessageTransferAgent != null) {
            return false;
        }

        if (this.messageStore != null
                ? !(this.messageStore.equals(thatX400SubsystemSettings.messageStore))
                : thatX400SubsystemSettings.messageStore != null) {
            return false;
        }

        if (this.ositp != null ? !(this.ositp.equals(thatX400SubsystemSettings.ositp))
                : thatX400SubsystemSettings.ositp != null) {
            return false;
        }

        if (this.remoteMTAs != null
                ? !(this.remoteMTAs.equals(thatX400SubsystemSettings.remoteMTAs))
                : thatX400SubsystemSettings.remoteMTAs != null) {
            return false;
        }

        return true;
    }
    
    /**
     * Returns a hash code value for this <code>X400SubsystemSettings</code>
     * object.
     * 
     * @return
     *         A hashcode value for this object.
     */
    public int hashCode() {
        int result;
        result = super.hashCode();
        // The fields here are the same ones equals uses, except defaultRemoteMTA. All of them are
        // mutable, so the hash changes when the lists or nested objects change. Do not modify an
        // instance while it sits in a hash-based collection.
        result = 31 * result + sysStarterPort;
        result = 31 * result
                + (this.localMessageTransferAgent != null ? this.localMessageTransferAgent
                        .hashCode() : 0);
        result = 31 * result + (this.ositp != null ? this.ositp.hashCode() : 0);
        result = 31 * result + (this.messageStore != null ? this.messageStore.hashCode() : 0);
        result = 31 * result + (this.remoteMTAs != null ? this.remoteMTAs.hashCode() : 0);
        result = 31 * result + (this.externalMSP7s != null ? this.externalMSP7s.hashCode() : 0);

        return result;
    }

    /**
     * @return a formatted <code>String</code> representation of this
     *         <code>X400SubsystemSettings</code> object.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString());

        sb.append(", sysStarterPort=").append(this.sysStarterPort);
        if (this.localMessageTransferAgent != null) {
            sb.append(", localMTA=").append(this.localMessageTransferAgent);
        }

        if (this.ositp != null) {
            sb.append(", ositp=").append(this.ositp);
        }

        if (this.messageStore != null) {
            sb.append(", messageStore=").append(this.messageStore);
        }

        if (this.remoteMTAs != null) {
            // Only the list contents are printed. For lazily fetched lists, reading them here can
            // cause them to load.
            sb.append(", remoteMTAs=").append(Arrays.deepToString(this.remoteMTAs.toArray()));
        }

        if (this.externalMSP7s != null) {
            sb.append(", externalMSP7s=").append(Arrays.deepToString(this.externalMSP7s.toArray()));
        }
        return sb.toString();
    }

    /**
     * Copies all X400SubsystemSettings properties into the provided
     * X400SubsystemSettings object.
     * 
     * @param theCopy
     *            An <code>X400SubsystemSettings</code> object to copy to.
     */
    @Override
    public void copyInto(Object theCopy) {
        // A null target is a no-op. Any other non-X400SubsystemSettings target fails on the cast
        // below.
        if (theCopy == null) {
            return;
        }

        super.copyInto(theCopy);
        X400SubsystemSettings thatX400SubsystemSettings = (X400SubsystemSettings) theCopy;
        thatX400SubsystemSettings.sysStarterPort = this.sysStarterPort;
        // Null fields in this object leave the target's values as they were.
        if (this.localMessageTransferAgent != null) {
            thatX400SubsystemSettings.localMessageTransferAgent =
                    (LocalMessageTransferAgent) this.localMessageTransferAgent.copy();
        }

        if (this.ositp != null) {
            thatX400SubsystemSettings.ositp = (OSITP) this.ositp.copy();
        }

        if (this.messageStore != null) {
            thatX400SubsystemSettings.messageStore = (MessageStore) this.messageStore.copy();
        }

        if (this.remoteMTAs != null) {
            // Copies are appended to the target's existing list, not replaced. Through
            // addRemoteMTA each copy gets the target as owner. The target's default is only set,
            // to the first copy, when it had none.
            for (RemoteMessageTransferAgent remoteMessageTransferAgent : this.remoteMTAs) {
                thatX400SubsystemSettings.addRemoteMTA(
                        (RemoteMessageTransferAgent) remoteMessageTransferAgent.copy());
            }
        }

        if (this.externalMSP7s != null) {
            for (MessageStoreP7 messageStoreP7 : this.externalMSP7s) {
                thatX400SubsystemSettings.addExternalMSP7((MessageStoreP7) messageStoreP7.copy());
            }
        }
    }

    /**
     * Returns the default port number for this subsystem.
     * 
     * @return
     *         The default port number for this subsystem.
     */
    @Override
    public int getDefaultPort() {
        // This is returned as a constant, whatever port is configured in the OSITP.
        return 102; // Default Port, rfc1006
    }

    /**
     * Returns the local port number for this subsystem.
     *
     * @return
     *         The local port number for this subsystem.
     */
    @Override
    public int getLocalPort() {
        // -1 means no local port: either there is no OSITP, or RFC 1006 is not present on it.
        if (ositp != null && ositp.rfc1006Present) {
            return ositp.getRfc1006Port();
        }
        return -1;
    }

    /**
     * Adds a MessageStore object.
     * 
     * @param externalMSP7
     *            the external MessageStore object to add.
     */
    public void addExternalMSP7(MessageStoreP7 externalMSP7) {
        this.externalMSP7s.add(externalMSP7);
        // The back-reference is needed for the same reason as in addRemoteMTA, because the child
        // owns the mapping.
        externalMSP7.setOwningX400SubsystemSettings(this);
    }

    /**
     * Adds a remote MessageTransferAgent object.
     * 
     * @param remoteMTA
     *            the MessageTransferAgent object to add.
     */
    public void addRemoteMTA(RemoteMessageTransferAgent remoteMTA) {
        this.remoteMTAs.add(remoteMTA);
        // The back-reference is required because the list is mapped by
        // owningX400SubsystemSettings, so the child side holds the join column. Without it the
        // child is not linked when persisted.
        remoteMTA.setOwningX400SubsystemSettings(this);
        // The first MTA added to an empty default becomes the default, so that one exists as soon
        // as any MTA is present.
        if (this.defaultRemoteMTA == null) {
            this.defaultRemoteMTA = remoteMTA;
        }
    }

    /**
     * Gets a list of TCP ports used by this subsystem.
     * 
     * @return a list of ports used by this subsystem or an empty list
     */
    @Override
    public List<Integer> getSubsystemPorts() {
        List<Integer> ports = new ArrayList<Integer>(4);
        // Only positive ports are listed, in the order system starter, user agent, OSITP, RFC
        // 1006. Coinciding ports appear twice, and the capacity of 4 is that maximum.
        if (sysStarterPort > 0) {
            ports.add(Integer.valueOf(sysStarterPort));
        }

        if (getUserAgent() != null && getUserAgent().getPort() > 0) {
            ports.add(Integer.valueOf((int) getUserAgent().getPort()));
        }

        if (ositp != null && ositp.getOsitpPort() > 0) {
            ports.add(Integer.valueOf(ositp.getOsitpPort()));
        }

        // rfc1006Present is not checked here, so a positive RFC 1006 port is listed even when
        // getLocalPort would return -1.
        if (ositp != null && ositp.getRfc1006Port() > 0) {
            ports.add(Integer.valueOf(ositp.getRfc1006Port()));
        }

        return ports;
    }

    /**
     * @return true if the object is ready to be started.
     */
    @Override
    public boolean isComplete() {
        // The ositp.isComplete() call needs ositp to be non-null. The ADMD check uses
        // isNullOrEmpty, so a whitespace-only ADMD passes, while the other MTA fields must not be
        // blank. super.isComplete() runs only when all these checks pass.
        return sysStarterPort > 0 && ositp.isComplete() && localMessageTransferAgent != null
                && !StringUtil.isNullEmptyOrBlank(localMessageTransferAgent.getName())
                && !StringUtil.isNullEmptyOrBlank(localMessageTransferAgent.getTsap())
                && !StringUtil.isNullEmptyOrBlank(localMessageTransferAgent.getCn())
                && !StringUtil.isNullOrEmpty(localMessageTransferAgent.getAdmd())
                && super.isComplete();
    }

    /**
     * Removes all {@link MessageStoreP7}s from this {@link X400SubsystemSettings}.
     */
    public void removeAllMSP7s() {
        // remove() is called on each store before the list is cleared. Clearing inside the loop
        // would break the iteration.
        for (MessageStoreP7 externalMSP7 : externalMSP7s) {
            externalMSP7.remove();
        }
        externalMSP7s.clear();
    }

    /**
     * Removes all {@link RemoteMessageTransferAgent}s from this
     * {@link X400SubsystemSettings}.
     */
    public void removeAllMTAs() {
        // The default is cleared as well, so it never points at an MTA that is no longer in the
        // list.
        for (RemoteMessageTransferAgent remoteMTA : remoteMTAs) {
            remoteMTA.remove();
        }
        remoteMTAs.clear();
        defaultRemoteMTA = null;
    }

    /**
     * Removes a {@link MessageStoreP7} from this {@link X400SubsystemSettings}.
     * 
     * @param externalMSP7Id
     *            The object ID of the external message store to remove.
     */
    public void removeExternalMSP7(String externalMSP7Id) {
        Iterator<MessageStoreP7> externalMSP7Iterator = externalMSP7s.iterator();
        while (externalMSP7Iterator.hasNext()) {
            MessageStoreP7 remoteMessageTransferAgent = externalMSP7Iterator.next();
            // Only the first store whose object ID matches is removed. A null ID matches nothing.
            if (remoteMessageTransferAgent.getObjectIdAsString().equals(externalMSP7Id)) {
                externalMSP7Iterator.remove();
                break;
            }
        }
    }

    /**
     * Removes a {@link RemoteMessageTransferAgent} from this
     * {@link X400SubsystemSettings}.
     * 
     * @param remoteMTAId
     *            The object ID of the remote MTA to remove.
     */
    public void removeMTA(String remoteMTAId) {
        boolean removeDefaultMTA = false;
        Iterator<RemoteMessageTransferAgent> remoteMTAIterator = remoteMTAs.iterator();
        while (remoteMTAIterator.hasNext()) {
            RemoteMessageTransferAgent remoteMessageTransferAgent = remoteMTAIterator.next();
            // Only the first entry whose object ID matches is removed. A null ID matches nothing
            // and leaves the list and the default unchanged.
            if (remoteMessageTransferAgent.getObjectIdAsString().equals(remoteMTAId)) {
                // The default is matched with equals, not by identity, so any list entry equal to
                // the current default clears it here.
                if (remoteMessageTransferAgent.equals(defaultRemoteMTA)) {
                    defaultRemoteMTA = null;
                    removeDefaultMTA = true;
                }
                remoteMTAIterator.remove();
                break;
            }
        }
        
        // We could have just deleted the default MTA; automatically set default to the 1st
        // remaining
        if (removeDefaultMTA && remoteMTAs.size() > 0) {
            defaultRemoteMTA = remoteMTAs.get(0);
        }
    }

    /**
     * Marks this object's persisted state dirty by touching the name attribute.
     */
    public void makeDirty() {
        // Touching the name attribute forces the persistence layer to treat this entity as
        // changed, even when no mapped field differs.
        PersistenceUtil.makeDirty(this, "name");
    }
}
