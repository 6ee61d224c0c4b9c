package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.collaboration.util.UserDefStringParser;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Table(name = "ActionAddressMsgViaExpression")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class AddressMessageViaExpressionAction extends Action implements PersistenceCapable, Externalizable
{
    private final static Logger logger = Logger.getLogger(AddressMessageViaExpressionAction.class.getName());

    @Column(name = "Expression")
    private String expression;

    @Column(name = "RejectOnError")
    private boolean rejectOnError;

    // override default routing id with RE-ROUTE value
    // or just use supplied RECEIVER as party name or receiver id accordingly
    @Column(name = "ForceDefaultRoutingID")
    private boolean forceDefaultRoutingID;

    public AddressMessageViaExpressionAction()
    {
        super();
    }

    /**
     * Constructs an action to use the specified expression
     * to extract routing information from the message.
     *
     * @param expression
     * @param rejectOnError
     * @param forceDefaultRid - see forceDefaultRoutingID
     */
    public AddressMessageViaExpressionAction(String expression, boolean rejectOnError, boolean forceDefaultRid)
    {
        // Not blank or null
        if (StringUtil.isNullEmptyOrBlank(expression)) throw new IllegalArgumentException("expression must contain a value");
        pcSetexpression(this, expression);
        pcSetrejectOnError(this, rejectOnError);
        pcSetforceDefaultRoutingID(this, forceDefaultRid);
    }

    /**
     * Returns the expression.
     *
     * @return - Expression
     */
    public String getExpression()
    {
        return pcGetexpression(this);
    }

    public boolean isForceDefaultRoutingID()
    {
        return pcGetforceDefaultRoutingID(this);
    }

    public boolean isRejectOnError()
    {
        return pcGetrejectOnError(this);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("expression=").append(pcGetexpression(this));
        sb.append(", rejectOnError=").append(pcGetrejectOnError(this));
        sb.append(", forceDefaultRoutingID=").append(pcGetforceDefaultRoutingID(this));

        return sb.toString();
    }

    @Override
    public Object copy()
    {
        Object theCopy = new AddressMessageViaExpressionAction();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object destination)
    {
        if (destination == null)
            return;
        AddressMessageViaExpressionAction theCopy = (AddressMessageViaExpressionAction) destination;
        pcSetexpression(theCopy, pcGetexpression(this));
        pcSetrejectOnError(theCopy, pcGetrejectOnError(this));
        pcSetforceDefaultRoutingID(theCopy, pcGetforceDefaultRoutingID(this));
        super.copyInto(destination);
    }

    /**
     * Executes the {@link UserDefStringParser#extractPattern expression}
     * to extract the new receiving party for the message.  The parties name or id is then
     * used to lookup the party for updating the messages party identity.
     *
     * @param ctx the priming execution context
     * @return the resulting context
     */
    @Override
    protected MessageContext[] doAction(MessageContext ctx) throws ActionException
    {
        MessageContext[] results = new MessageContext[]{ ctx };

        Message msg = ctx.getMessage();

        RoutingId newReceiverRoutingId = null;

        // String evaluation
        String exprResult = UserDefStringParser.extractPattern(msg, pcGetexpression(this), "expReRoute", false);

        // Look up the new party
        String sSysName;

        if (StringUtil.isNullEmptyOrBlank(exprResult))
        {
            // If we got here without a token, the expression evaluated
            // to nothing and the routing should not proceed.
            sSysName = "The evaluation of re-route expression '" +
                pcGetexpression(this) + "' completed with an empty result.";
        }
        else
        {
            Party newPartyTo = null;
            
            try
            {
            	// Ok try to find party by the name or routing Id
            	newPartyTo = PartyManagerFactory.getPartyManager().getPartyByName(exprResult);
            	if (newPartyTo != null)
            	{
            		// found by partyname then use the partys default routing id
            		newReceiverRoutingId = newPartyTo.getDefaultRoutingId();
            		sSysName = checkParty(newPartyTo);
            	}
            	else
            	{
            		// Check by routing Id
            		newPartyTo = PartyManagerFactory.getPartyManager().getPartyByRoutingId(exprResult);
            		if (newPartyTo != null)
            		{
            			sSysName = checkParty(newPartyTo);
            			
            			// found by routing Id, then check the forceDefualtRoutingId
            			// if true then use partys default routing, else use the
            			// routing id specified
            			if (pcGetforceDefaultRoutingID(this))
                        	newReceiverRoutingId = newPartyTo.getDefaultRoutingId();
                        else
                        	newReceiverRoutingId = new RoutingId("", exprResult);
            		}
            		else
            		{
            			// routing not found
            			sSysName = "A party with a name or routing Id corresponding to '" +
            				exprResult + "' was not found in the system. " +
            				"Expression used: '" + pcGetexpression(this) + "'";
            		}
            	}

            }
            catch (PartyManagerException e)
            {
                logger.error("An error occurred while attempting to re-route a message via an expression", e);
                sSysName = "Error while looking up the re-route party via an expression." +
                    " (expression: '" + pcGetexpression(this) +
                    "', result: '" + exprResult + "')" +
                    " Reason: " + e.getMessage();
            }
        }

        if (sSysName != null)
        {
            // Add information to the reason
            sSysName = "Unable to re-route message. " + sSysName;

            // Log this error
            logger.info(sSysName);

            // Should this be rejected?
            if (pcGetrejectOnError(this))
            {
                msg.reject(sSysName);
            }
        }
        else
        {
            msg.setReceiverRoutingId(newReceiverRoutingId);
        }

        return results;
    }

    private String checkParty(Party p)
    {
        String sSysName = null;

        // Valid party?
        if ( (p != null) && (p.isComplete()) && (p.isEnabled()) )
        {
            // CONFIRMED: returning null identifies that everything is OKAY to proceed.
        }
        else
        {
            // Got nothing?
            sSysName =
                "The re-route party: '" + p.getPartyName() + "' is incomplete or disabled.";
        }
        return sSysName;
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
     */
    @Override
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }

    // <auto-generated>
    // =========================================================================
    // Welcome to OpenJPA field tracking.
    // =========================================================================

    protected transient boolean pcVersionInit;

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcClearFields()
     */
    @Override
    protected void pcClearFields()
    {
        super.pcClearFields();
        expression = null;
        forceDefaultRoutingID = false;
        rejectOnError = false;
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, java.lang.Object, boolean)
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        AddressMessageViaExpressionAction result = new AddressMessageViaExpressionAction();
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, boolean)
     */
    @Override
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        AddressMessageViaExpressionAction result = new AddressMessageViaExpressionAction();
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    static Class actionClass = null;
    static Class stringClass = null;
    static Class addressMessageViaExpressionActionClass = null;

    @SuppressWarnings("unchecked")
    private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();

    private static String[] pcFieldNames = new String[] { "expression", "forceDefaultRoutingID", "rejectOnError" };
    private static Class[] pcFieldTypes = new Class[] { stringClass != null ? stringClass : (stringClass = classForName("java.lang.String")), Boolean.TYPE, Boolean.TYPE};
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26 };
    @SuppressWarnings("unchecked")
    private static Class pcPCSuperclass = actionClass != null ? actionClass : (actionClass = classForName("com.elronor.collaboration.rules.actions.Action"));

    static
    {
        PCRegistry.register(addressMessageViaExpressionActionClass != null ? addressMessageViaExpressionActionClass : (addressMessageViaExpressionActionClass = classForName("com.elronor.collaboration.rules.actions.AddressMessageViaExpressionAction")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AddressMessageViaExpressionAction", new AddressMessageViaExpressionAction());
    }

    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException ex)
        {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    protected static int pcGetManagedFieldCount()
    {
        return 3 + Action.pcGetManagedFieldCount();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceField(int)
     */
    @Override
    public void pcReplaceField(int fieldIndex)
    {
        final int field = fieldIndex - pcInheritedFieldCount;
        if (field < 0)
        {
            super.pcReplaceField(fieldIndex);
            return;
        }

        switch (field)
        {
            case 0: this.expression = this.pcStateManager.replaceStringField(this, fieldIndex); return;
            case 1: this.forceDefaultRoutingID = this.pcStateManager.replaceBooleanField(this, fieldIndex); return;
            case 2: this.rejectOnError = this.pcStateManager.replaceBooleanField(this, fieldIndex); return;
        }

        throw new IllegalArgumentException();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceFields(int[])
     */
    @Override
    public void pcReplaceFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
        {
            this.pcReplaceField(fieldIndices[i]);
        };    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideField(int)
     */
    @Override
    public void pcProvideField(int fieldIndex)
    {
        final int field = fieldIndex - pcInheritedFieldCount;
        if (field < 0)
        {
            super.pcProvideField(fieldIndex);
            return;
        }

        switch (field)
        {
            case 0: this.pcStateManager.providedStringField(this, fieldIndex, this.expression); return;
            case 1: this.pcStateManager.providedBooleanField(this, fieldIndex, this.forceDefaultRoutingID); return;
            case 2: this.pcStateManager.providedBooleanField(this, fieldIndex, this.rejectOnError); return;
        }

        throw new IllegalArgumentException();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideFields(int[])
     */
    @Override
    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
        {
            this.pcProvideField(fieldIndices[i]);
        };
    }

    /**
     * Shortcut Method
     */
    protected void pcCopyField(AddressMessageViaExpressionAction objPC, int fieldIndex)
    {
        final int field = fieldIndex - pcInheritedFieldCount;
        if (field < 0)
        {
            super.pcCopyField(objPC, fieldIndex);
            return;
        }

        switch (field)
        {
            case 0: this.expression = objPC.expression; return;
            case 1: this.forceDefaultRoutingID = objPC.forceDefaultRoutingID; return;
            case 2: this.rejectOnError = objPC.rejectOnError; return;
        }

        throw new IllegalArgumentException();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyFields(java.lang.Object, int[])
     */
    @Override
    public void pcCopyFields(Object other, int[] fieldIndices)
    {
        AddressMessageViaExpressionAction objPC = (AddressMessageViaExpressionAction) other;
        if (objPC.pcStateManager != this.pcStateManager) throw new IllegalArgumentException();
        if (this.pcStateManager == null) throw new IllegalStateException();

        for (int i = 0; i < fieldIndices.length; i++)
        {
            this.pcCopyField(objPC, fieldIndices[i]);
        }
    }

    /**
     * Shortcut Method
     */
    private static final String pcGetexpression(AddressMessageViaExpressionAction objPC)
    {
        StateManager sm = objPC.pcStateManager;
        if (sm == null) return objPC.expression;
        sm.accessingField(pcInheritedFieldCount + 0);
        return objPC.expression;
    }

    /**
     * Shortcut Method
     */
    private static final void pcSetexpression(AddressMessageViaExpressionAction objPC, String val)
    {
        StateManager sm = objPC.pcStateManager;
        if (sm == null) { objPC.expression = val; return; }

        sm.settingStringField(objPC, pcInheritedFieldCount + 0, objPC.expression, val, 0);
    }

    /**
     * Shortcut Method
     */
    private static final boolean pcGetforceDefaultRoutingID(AddressMessageViaExpressionAction objPC)
    {
        StateManager sm = objPC.pcStateManager;
        if (sm == null) return objPC.forceDefaultRoutingID;
        sm.accessingField(pcInheritedFieldCount + 1);
        return objPC.forceDefaultRoutingID;
    }

    /**
     * Shortcut Method
     */
    private static final void pcSetforceDefaultRoutingID(AddressMessageViaExpressionAction objPC, boolean val)
    {
        StateManager sm = objPC.pcStateManager;
        if (sm == null) { objPC.forceDefaultRoutingID = val; return; }

        sm.settingBooleanField(objPC, pcInheritedFieldCount + 1, objPC.forceDefaultRoutingID, val, 0);
    }

    /**
     * Shortcut Method
     */
    private static final boolean pcGetrejectOnError(AddressMessageViaExpressionAction objPC)
    {
        StateManager sm = objPC.pcStateManager;
        if (sm == null) return objPC.rejectOnError;
        sm.accessingField(pcInheritedFieldCount + 2);
        return objPC.rejectOnError;
    }

    /**
     * Shortcut Method
     */
    private static final void pcSetrejectOnError(AddressMessageViaExpressionAction objPC, boolean val)
    {
        StateManager sm = objPC.pcStateManager;
        if (sm == null) { objPC.rejectOnError = val; return; }

        sm.settingBooleanField(objPC, pcInheritedFieldCount + 2, objPC.rejectOnError, val, 0);
    }
    // =========================================================================
    // Welcome to OpenJPA field tracking.
    // This ends the auto-generated code.
    // </auto-generated>

    /* (non-Javadoc)
     * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.updateTimestamp = in.readLong();
        this.expression = (String) in.readObject();
        this.forceDefaultRoutingID = in.readBoolean();
        this.rejectOnError = in.readBoolean();
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcReadUnmanaged(java.io.ObjectInput)
     */
    @Override
    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.pcReadUnmanaged(in);
    }

    /* (non-Javadoc)
     * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null) { if (this.pcStateManager.writeDetached(out)) return; }
        else { out.writeObject(pcGetDetachedState()); out.writeObject(null); }
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeLong(this.updateTimestamp);
        out.writeObject(this.expression);
        out.writeBoolean(this.forceDefaultRoutingID);
        out.writeBoolean(this.rejectOnError);
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcWriteUnmanaged(java.io.ObjectOutput)
     */
    @Override
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
        super.pcWriteUnmanaged(out);
    }


}
