package com.elronor.collaboration.rules;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.ActionException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * A decision node that carries a list of processing actions.
 */
@Entity
@Cacheable(false )
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ActionNode extends DecisionNode implements PersistenceCapable, Externalizable {

  private static Logger logger = Logger.getLogger(ActionNode.class);
  
  /**
   * Processing actions for this node.
   */
  @OneToMany( fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE } )
  @JoinTable( name="ActionNodeProcessingActions", joinColumns=@JoinColumn( name="DecisionNodeOID" ),
	inverseJoinColumns=@JoinColumn( name="ActionOID" ) )
  @OrderColumn( name="Sequence" )
  @ElementDependent( value=true )
  private ArrayList<Action> processingActions = new ArrayList<Action>();

  	/**
  	 * Constructor required by java.io.Externalizable.
  	 */
  	public ActionNode() {
  		// Also used by the registry template and by pcNewInstance.
  		super();
  	}
  	
  /**
   * Constructs an action node with a name.
   *
   * @param name The name to assign to the node
   */
  public ActionNode(String name) {
    super(name);
  }

  /**
   * Constructs a copy of this object and its copyable attributes.  Subclasses will want to
   * override this method and call <code>super.copy();</code>
   *
   * @return a new action node object
   */
  public Object copy() {
    // The copy is a new, unmanaged node built through copyInto.
    Object theCopy = new ActionNode();
    copyInto(theCopy);
    return theCopy;
  }

  /**
   * Copies all fields of all objects into a copy object.  Subclasses will want to
   * override this method and call <code>super.copyInto(Object);</code>
   *
   * @param destination Destination object
   */
  public void copyInto(Object destination) {
    // A null destination is a no-op rather than an error.
    if (destination == null) return;
    super.copyInto(destination);
    ActionNode theCopy = (ActionNode)destination;
    // Copy actions
    for (Action anAction : (ArrayList<Action>) pcGetprocessingActions(this)) {
		// Each action is copied, so the copy shares no action objects with this node; null entries
		// are dropped.
		if (anAction != null) {
			theCopy.addAction((Action) anAction.copy());
		}
    }
  }

  /**
   * Cascades the refresh operation to all child fields.
   * 
   */
  public void deepRefresh() {
  	// The node itself is refreshed first, then each of its actions.
  	super.refreshDeep();
  	Action[] actions = getActions();
  	for (Action action : actions) {
  		action.refreshDeep();
  	}
  } 

  /**
   * Cascades the refresh operation to all child fields.
   */
  @Override
  public void refreshDeep() {
  	deepRefresh();
  }

  /**
   * Adds an action to the node.
   *
   * @param action The action to add
   */
  public void addAction(Action action) {
    // Null actions are ignored, so the list never gains a null entry this way.
    if (action != null) pcGetprocessingActions(this).add(action);
  }

  /**
   * Adds an action at the given index.
   *
   * @param index The index at which to add the action.  0 for the first action, 1 for
   * the second, etc.
   * @param action The action to add to the node
   */
  public void addAction(int index, Action action) {
    if (action != null) {
      // Out-of-range indexes are clamped rather than rejected: negative goes to 0, past the end
      // appends. With 3 actions, index 7 adds at position 3, and index 3 also appends.
      if (index < 0) index = 0;
      if (index > pcGetprocessingActions(this).size()) {
        pcGetprocessingActions(this).add(action);
      } else {
        pcGetprocessingActions(this).add(index, action);
      }
    }
  }

  /**
   * Removes the specified action from the node.
   *
   * @param action The action to remove
   */
  public void removeAction(Action action) {
    // Removes only the first element equal to the argument; a missing action is ignored.
    pcGetprocessingActions(this).remove(action);
  }

  /**
   * Removes an action at a given index.
   *
   * @param index The index of the action to remove
   * @exception IndexOutOfBoundsException The specified index was out of the bounds of the
   * list of actions.
   * @return The action removed
   */
  public Action removeAction(int index) throws IndexOutOfBoundsException {
    return (Action) pcGetprocessingActions(this).remove(index);
  }

  /**
   * Removes all actions from the node.
   */
  public void removeAllActions() {
    pcGetprocessingActions(this).clear();
  }

  /**
   * Returns an action at a specified index.
   *
   * @exception IndexOutOfBoundsException The specified index was out of the bounds of the
   * list of actions.
   * @param index The index of the action to retrieve
   * @return The action at the given index, or null if there are no actions.
   */
  public Action getAction(int index) throws IndexOutOfBoundsException {
      // An empty list gives null for any index, even an out-of-range one; a non-empty list throws
      // on a bad index.
      if (pcGetprocessingActions(this).size() == 0) {
          return null;
      }
      return (Action) pcGetprocessingActions(this).get(index);
  }

  /**
   * Gets the number of actions.
   *
   * @return The number of actions in the processing list for this node.
   */
  public int getActionCount() {
    return pcGetprocessingActions(this).size();
  }

  /**
   * Returns an array of the actions.
   *
   * @return An array of all the actions attached to this node.
   */
  public Action[] getActions() {
    return (Action[]) pcGetprocessingActions(this).toArray(
        new Action[pcGetprocessingActions(this).size()]);
  }

  /**
   * Adds a child node to the list of children.
   *
   * @param childNode The child node to add
   * @exception com.elronor.collaboration.rules.DecisionTreeException Thrown
   * if an object other than an action node is passed in as a parameter.
   */
  public void addChildNode(DecisionNode childNode) throws DecisionTreeException {
    if (childNode instanceof ActionNode) {
      super.addChildNode(childNode);
    } else {
    	throw new DecisionTreeException(
            "An attempt was made to add a decision node of type " + 
            childNode.getClass().getName() + " to an action node.");
    }
  }

  /**
   * Adds a child node to the list of children at the specified index.
   *
   * @param index The index at which to add this node.  The first child is 0.
   * @param childNode The child node to add
   * @exception com.elronor.collaboration.rules.DecisionTreeException Thrown
   * if an object other than an action node is passed in as a parameter.
   * @exception IndexOutOfBoundsException Thrown if the insertion index is invalid
   */
  public void addChildNode(int index, DecisionNode childNode)
      throws DecisionTreeException, IndexOutOfBoundsException {
    if (childNode instanceof ActionNode) {
      super.addChildNode(index, childNode);
    } else {
      throw new DecisionTreeException(
          "An attempt was made to add a decision node of type " +
          childNode.getClass().getName() + " to an action node.");
    }
  }
  
  /**
   * Executes all actions for this node, either modifying the message or 
   * assigning the message as a child or sibling and executes actions on child
   * nodes as long as the criteria of each child node evaluates to true.
   * 
   * @param context message being actioned
   * @return an array of actioned messages
   */
  public MessageContext[] executeActions(MessageContext context) throws ActionException {

    // A null context yields an empty array rather than an error.
    if (context == null) {
        // If there aren't any messages supplied, return
        return new MessageContext[0];
    }

    MessageContext[] results = null;
    // List of messages containing the work in progress
    ArrayList<MessageContext> contexts = new ArrayList<MessageContext>();
    // Add in the message supplied
    contexts.add(context);

    if (logger.isDebugEnabled()) {
        logger.debug("Entering action node " + getName());
    }
    // Process all of the actions on this node
    
    // Iterate over a snapshot of the action list
    Action[] actions = 
    	(Action[]) pcGetprocessingActions(this).toArray(new Action[pcGetprocessingActions(this).size()] );
    // Each action runs on every context the previous action produced, in list order, and the loop
    // stops once no contexts remain. For example, if one message gives 2 contexts and the next
    // action returns 0 and 3 for them, 3 contexts move on.
    for (int indexActions = 0; indexActions < actions.length && contexts.size() > 0; indexActions++) {
      ArrayList<MessageContext> actionResults = new ArrayList<MessageContext>();
      for (int indexMessages = 0; indexMessages < contexts.size(); indexMessages++) {
        if (logger.isDebugEnabled()) {
            logger.debug("Calling action " + actions[indexActions].getClass().getName());
        }
        results = actions[indexActions].execute(contexts.get(indexMessages));
        for (int indexResults = 0; indexResults < results.length; indexResults++) {
          actionResults.add(results[indexResults]);
        }
      }
      contexts = actionResults;
    }
    
    // Now that this node's actions have been processed, process child nodes of
    // this node.
    DecisionNode[] children = getChildNodes();
    // Children are tried in order, each on the whole current list. A message a child rejects
    // passes on to the next child. The results of a child that accepts it are offered to the
    // following children too, so one message can match several children.
    for (int indexChildren = 0; indexChildren < children.length && contexts.size() > 0; indexChildren++) {
      
      // The addChildNode overloads only accept ActionNode children, which this cast relies on.
      ActionNode childNode = (ActionNode)children[indexChildren];
      
      // Go through and apply child node criteria and actions on messages
      ArrayList<MessageContext> actionResults = new ArrayList<MessageContext>();
      for (int indexMessages = 0; indexMessages < contexts.size(); indexMessages++) {
        MessageContext aContext = contexts.get(indexMessages);
        Message message = aContext.getMessage();

        // The directive is read before it may be removed, so the local copy stays set for the rest
        // of this pass.
        String restartPoint = message.getMetadata("ExecuteActionTreeRestartNode");
        if (logger.isDebugEnabled() && restartPoint != null) {
          logger.debug("Restart point set to: " + restartPoint + ". Actions on node: " + 
              getName() + " will not be executed.");
        }
        // A match records the directive as triggered and clears it from the message. The matching
        // child itself is still skipped, because restartPoint is non-null, and later children see
        // no directive and process the message normally.
        if (childNode.getName().equals(restartPoint)) {
          if (logger.isDebugEnabled()) {
            logger.debug("Restart point found set to node: " + getName() + 
                ". Processing will resume after this node is processed.");
          }
          // Restart point found, message will be counted as having passed the restart point, remove
          // directive, so processing of other nodes can proceed
          message.setMetadata("TriggeredExecuteActionTreeRestartNode", restartPoint);
          message.removeMetadata("ExecuteActionTreeRestartNode");
        }

        // If message should be processed by this child and there are no restart point directives on this message
        if ((restartPoint == null) && ((childNode.getSelectionCriteria() == null) || childNode.getSelectionCriteria().evaluate(message))) { 
          results = childNode.executeActions(aContext);
          for (int indexResults = 0; indexResults < results.length; indexResults++) {
            actionResults.add(results[indexResults]);
          }
        } else {
          // Couldn't be processed by this child, add back to final result list
          // to be processed by another child or returned
          actionResults.add(aContext);
        }
      }
      contexts = actionResults;
    }
    
    // Surviving contexts are returned in the order they were produced.
    return contexts.toArray(new MessageContext[contexts.size()]);
  }
  
  /**
   * Indicates if the action node contains at least one action of a specific type.
   * 
   * @param actionClass the action class to match on
   * @return true if there is at least one instance of the specified action type
   */
  public boolean containsActionOfType(Class<? extends Action> actionClass) {
    // Shortcut only; the loop below would also return false for an empty list.
    if (pcGetprocessingActions(this).isEmpty()) {
      return false;
    } else {
      // Otherwise iterate over the actions and check the class
      for (Action action : (ArrayList<Action>) pcGetprocessingActions(this)) {
        // isInstance also matches subclasses, and null entries never match.
        if (actionClass.isInstance(action)) {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  public int pcGetEnhancementContractVersion() {
  	return 2;
  }

  static Class decisionNodeClass;
  static Class arrayListClass;
  static Class actionNodeClass;

  private static Class pcPCSuperclass = decisionNodeClass != null ? decisionNodeClass : (decisionNodeClass = classForName("com.elronor.collaboration.rules.DecisionNode"));

  /**
   * Managed field numbers for this class start after the inherited ones, so processingActions is
   * number pcInheritedFieldCount + 0.
   */
  private static int pcInheritedFieldCount = DecisionNode.pcGetManagedFieldCount();


  static Class classForName(String name) {
  	try {
  	return Class.forName(name);
  	} catch (ClassNotFoundException cnfe) {
  	// Turned into an Error so the static initializers that call this need no checked-exception
  	// handling.
  	throw new NoClassDefFoundError(cnfe.getMessage());
  	}
  }
  private static String[] pcFieldNames = {"processingActions"};
  private static Class[] pcFieldTypes = 
  {arrayListClass != null ? arrayListClass : (arrayListClass = 
  classForName("java.util.ArrayList")) };
  private static byte[] pcFieldFlags =
  {21 };

  	static {
  	// Registers this class's field metadata and a template instance when the class loads, using
  	// the no-arg constructor.
  	PCRegistry.register(actionNodeClass != null ? actionNodeClass : (actionNodeClass = classForName("com.elronor.collaboration.rules.ActionNode")), pcFieldNames,
  		pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ActionNode", new ActionNode());
  	}
  	protected transient boolean pcVersionInit;

  	@Override
  	protected void pcClearFields() {
  	super.pcClearFields();
  	processingActions = null;
  	}

  	@Override
  	public PersistenceCapable pcNewInstance(StateManager sm,
  	Object oid, boolean clear) {
  	ActionNode result = new ActionNode();
  	// Clearing leaves processingActions null until the state manager supplies the field.
  	if (clear) {
  		result.pcClearFields();
  	}
  	result.pcStateManager = sm;
  	result.pcCopyKeyFieldsFromObjectId(oid);
  	return result;
  	}

  	@Override
  	public PersistenceCapable pcNewInstance(StateManager sm,
  	boolean clear) {
  	ActionNode result = new ActionNode();
  	if (clear) {
  		result.pcClearFields();
  	}
  	result.pcStateManager = sm;
  	return result;
  	}

  	/**
  	 * One managed field here plus the superclass count; it must match the switch cases below.
  	 */
  	protected static int pcGetManagedFieldCount() {
  	return 1 + DecisionNode.pcGetManagedFieldCount();
  	}

  	@Override
  	public void pcReplaceField(int fieldNumber) {
  	// A negative offset belongs to an inherited field and is handed to the superclass; an offset
  	// with no case throws.
  	int i = fieldNumber - pcInheritedFieldCount;
  	if (i < 0) {
  		super.pcReplaceField(fieldNumber);
  		return;
  	}
  	switch (i) {
  		case 0:
  		processingActions = (ArrayList) pcStateManager.replaceObjectField(this, fieldNumber);
  		return;
  	}
  	throw new IllegalArgumentException();
  	}

  	@Override
  	public void pcReplaceFields(int[] fields) {
  	for (int i = 0; i < fields.length; i += 1) {
  		pcReplaceField(fields[i]);
  	}
  	}

  	@Override
  	public void pcProvideField(int fieldNumber) {
  	int i = fieldNumber - pcInheritedFieldCount;
  	if (i < 0) {
  		super.pcProvideField(fieldNumber);
  		return;
  	}
  	switch (i) {
  		case 0:
  		pcStateManager.providedObjectField(this, fieldNumber, processingActions);
  		return;
  	}
  	throw new IllegalArgumentException();
  	}

  	@Override
  	public void pcProvideFields(int[] fields) {
  	for (int i = 0; i < fields.length; i += 1) {
  		pcProvideField(fields[i]);
  	}
  	}

  	protected void pcCopyField(ActionNode temp, int fieldNumber) {
  	int i = fieldNumber - pcInheritedFieldCount;
  	if (i < 0) {
  		super.pcCopyField(temp, fieldNumber);
  		return;
  	}
  	switch (i) {
  		case 0:
  		processingActions = temp.processingActions;
  		return;
  	}
  	throw new IllegalArgumentException();
  	}

  	@Override
  	public void pcCopyFields(Object fromObject, int[] fields) {
  	ActionNode temp = (ActionNode) fromObject;
  	// Fields may only be copied between instances that share the same non-null state manager.
  	if (temp.pcStateManager !=
  		pcStateManager) {
  	throw new IllegalArgumentException();
  	}
  	if (pcStateManager == null) {
  		throw new IllegalStateException();
  	}
  	for (int i = 0; i < fields.length; i += 1) {
  		pcCopyField(temp, fields[i]);
  	}
  	}

  	private static final ArrayList pcGetprocessingActions(ActionNode instance) {
  	// With no state manager the field is read directly. Otherwise the manager is told first, so
  	// the lazily fetched list can be loaded before it is returned.
  	if (instance.pcStateManager == null) {
  		return instance.processingActions;
  	}
  	int fieldNum = pcInheritedFieldCount + 0;
  	instance.pcStateManager.accessingField(fieldNum);
  	return instance.processingActions;
  	}

  	private static final void pcSetprocessingActions(ActionNode instance, ArrayList processingActions1) {
  		// Without a state manager the field is assigned directly. Otherwise the change goes
  		// through the state manager.
  		if (instance.pcStateManager == null) {
  			instance.processingActions = processingActions1;
  			return;
  		}
        instance.pcStateManager.settingObjectField(
	    		instance,
	    		pcInheritedFieldCount + 0,
	    		instance.processingActions,
	    		processingActions1, 0);
  	} 
  	@Override
  	public void readExternal(ObjectInput in)
  	throws IOException, ClassNotFoundException {
  	pcReadUnmanaged(in);
  	pcSetDetachedState(in.readObject());
  	pcReplaceStateManager((StateManager) in.readObject());
  	// Reads fields in the same order writeExternal writes them.
  	children = (ArrayList) in.readObject();
  	if (pcStateManager != null) {
  		pcStateManager.proxyDetachedDeserialized(0);
  	}
  	criteria = (SelectionCriteria) in.readObject();
  	jpaId = in.readLong();
  	jpaVersion = in.readInt();
  	name = (String) in.readObject();
  	parent = (DecisionNode) in.readObject();
  	updateTimestamp = in.readLong();
  	processingActions = (ArrayList) in.readObject();
  	if (pcStateManager != null) {
  		pcStateManager.proxyDetachedDeserialized(7);
  	}
  	}

  	@Override
  	protected void pcReadUnmanaged(ObjectInput in)
  	throws IOException, ClassNotFoundException {
  	super.pcReadUnmanaged(in);
  	}

  	@Override
  	public void writeExternal(ObjectOutput out) throws IOException {
  	pcWriteUnmanaged(out);
  	if (pcStateManager != null) {
  		// When the state manager writes the detached form itself, the field writes below are
  		// skipped.
  		if (pcStateManager.writeDetached(out) == true) {
  			return;
  		}
  	} else {
  		// Writes the detached state and a null state manager so the two matching readObject calls
  		// in readExternal line up.
  		out.writeObject(pcGetDetachedState());
  		out.writeObject(null);
  	}
  	// This write order must match the read order in readExternal exactly, or every later field is
  	// misread.
  	out.writeObject(children);
  	out.writeObject(criteria);
  	out.writeLong(jpaId);
  	out.writeInt(jpaVersion);
  	out.writeObject(name);
  	out.writeObject(parent);
  	out.writeLong(updateTimestamp);
  	out.writeObject(processingActions);
  	}

  	@Override
  	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
  	super.pcWriteUnmanaged(out);
  	}
}
