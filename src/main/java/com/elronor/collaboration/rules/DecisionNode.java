package com.elronor.collaboration.rules;

import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.GUIDGenerator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * <p>
 *    The <code>DecisionNode</code> class represents an individual node in the processing network.  A
 *    decision node is a persistent object that can store the attributes of a node within the
 *    processing network.  Attributes of the node consist of the following items:
 * </p>
 * <ul>
 *    <li>long jpaId:  The unique identifer of the node in the collaboration namespace.</li>
 *    <li>String name:  The user friendly name assigned to the node.</li>
 *    <li>ArrayList &lt;DecisionNode&gt; children:  A list of zero or more nodes that are children
 *       of this node.</li>
 *    <li>DecisionNode parent:  A value of null implies that the node is a root node.</li>
 * </ul> 
 *
 * @see        DecisionTree
 */

@Entity()
@Table(name = "DecisionNodes")
@Cacheable(false)
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")

@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class DecisionNode extends AbstractPersistableObject
      implements Copyable, Refreshable, PersistenceCapable, Externalizable
{
	@Id
	@GeneratedValue
	@Column(name = "OID")
	long jpaId;
	
	@Version
	@Column(name = "JdoVersion")
	int jpaVersion;
	
	@Column(name = "UpdateTimestamp")
	long updateTimestamp;

   @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
   @Dependent
   @JoinColumn(name = "SelectionCriteriaOID", nullable = false)
   SelectionCriteria criteria;

	@Column(name = "Name")
	String name;
		
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
	@JoinTable(name = "DecisionNodeChildren",
				joinColumns = @JoinColumn(name = "DecisionNodeOID"),
				inverseJoinColumns = @JoinColumn(name = "DecisionNodeChildOID"))
	@ElementDependent
	@OrderColumn(name = "Sequence")
	ArrayList<DecisionNode> children = new ArrayList<DecisionNode>();
	
	@OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@JoinColumn(name = "DecisionNodeParentOID")
	DecisionNode parent = null;

   // OpenJPA PersistenceCapable metadata: managed field names, types and flags in field-index order.
   private static int pcInheritedFieldCount;
   // Field-index order for OpenJPA. Position in this array is the index used by every switch and
   // by the pcInheritedFieldCount + n offsets below. For example, 2 is jpaId and 5 is parent.
   // Reordering, adding or removing an entry means changing pcFieldTypes, pcFieldFlags,
   // pcGetManagedFieldCount and every case label to match.
   private static String[] pcFieldNames = { "children", "criteria", "jpaId", "jpaVersion", "name", "parent",
         "updateTimestamp" };
   private static Class[] pcFieldTypes = { ArrayList.class, SelectionCriteria.class, long.class, int.class,
         String.class, DecisionNode.class, long.class };
   // One flag per managed field, in the same order as pcFieldNames.
   private static byte[] pcFieldFlags = { 21, 21, 26, 21, 26, 21, 26 };
   private static Class pcPCSuperclass;
   protected transient boolean pcVersionInit;
   protected transient StateManager pcStateManager;
   private transient Object pcDetachedState;

   static
   {
      // Registers this class's field metadata with OpenJPA when the class loads, so it must run
      // before any instance is managed.
      PCRegistry.register( DecisionNode.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "DecisionNode", null );
   }

   /**
    * Creates a new decision node with a system created unique name.
    */
    public DecisionNode()
    {
       // Every node starts with a generated name, so getName() returns a non-null name unless the
       // field is later cleared or replaced.
       generateName();
    }


   /*
    * (non-Javadoc)
    * 
    * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
    */
   public void copyInto( Object copy )
   {
      if (copy == null)
         return;

      DecisionNode nodeCopy = (DecisionNode) copy;

      // The copy keeps the same name, not a newly generated one.
      pcSetname( nodeCopy, pcGetname( this ) );
      // Criteria are copied deeply so the copy never shares a SelectionCriteria with the original.
      if ( pcGetcriteria( this ) != null )
         pcSetcriteria( nodeCopy, (SelectionCriteria) pcGetcriteria( this ).copy() );
      // The copy is made an orphan so it can be added to a tree with addChildNode.
      pcSetparent( nodeCopy, null );
      // Each copied child is attached through addChildNode, which sets its parent to nodeCopy.
      // addChildNode throws unless the child copy has no parent. Copied children are appended
      // after any children nodeCopy already has.
      for ( DecisionNode child : pcGetchildren( this ) )
         nodeCopy.addChildNode( (DecisionNode) (child.copy()) );
   }

    protected DecisionNode( String name )
    {
       // A null name falls back to a generated one, the same as the no-argument constructor.
       setName( name );
    }


	/**
	 * Retrieves the unique identifer for this node.  A decision node is only given
    * a unique identifier upon persistence.
    *
    * @return the unique identifer representing the node.
    */
    public long getJpaId() { return pcGetjpaId( this ); }


   /**
    * Retrieves the version for the node.
    * 
    * @return an int value representing the version of the object.
    */
   public int getJpaVersion() { return pcGetjpaVersion( this ); }

   private void generateName()
   {
      pcSetname( this, GUIDGenerator.getInstance().getGUID( "node" ) );
   }

	/**
	 * Defines the attribute that represents the name of this node.  The name of the node is
    * similar to that of a filename.  It identifies the node to the end user.  The
    * collaboration engine generates each node a unique name if a name is not supplied.
    * 
    * @param name - the name of this node
	 */
	public void setName( String name )
   {
      if ( name == null )
         generateName();
      else
         pcSetname( this, name );
   }

	/**
	 * Retrieves the name of this node.
	 * 
	 * @return String - the name of this node.
	 */
	public String getName() { return pcGetname( this ); }


   /**
    * Retrieves the full name for this node.  This name consists of the names of all the parents
    * above this node, concatenated into a string.  If any of the names contain slashes, then
    * the resulting name will have incomplete details.
    *
    * @return - a String name for this node
    */
   public String getFullName()
   {
      DecisionNode parent = getParent();
      // Builds the path from the root down. For example, root "a", child "b" and grandchild "c"
      // give "a/b/c". A '/' inside a name makes the path ambiguous.
      return parent == null ? getName() : parent.getFullName() + '/' + getName();
   }

	/**
	 * Retrieves the parent of the node.  A value of null for the parent attribute indicates that
    * the node is the root of a network.
    * 
    * @return DecisionNode - the parent of the node.
	 */
	public DecisionNode getParent()
   {
      return pcGetparent( this );
   }

   /**
    * Retrieves a nodes that have the given name, from this node to the child nodes, and
    * returns them all as an array of DecisionNode objects.
    *
    * @param name
    * The name to search for
    *
    * @return A list of nodes with the given name
    */
   public DecisionNode[] findNode( String name )
   {
      Collection<DecisionNode> nodes = findNode( this, name );
      return nodes.toArray( new DecisionNode[nodes.size()] );
   }

   // Iterative depth-first search that includes the starting node. A match does not stop descent,
   // so matching nodes inside a matching subtree are also returned.
   private Collection<DecisionNode> findNode( DecisionNode node, String name )
   {
      Stack<DecisionNode> foundNodes = new Stack<DecisionNode>();
      Stack<DecisionNode> myChildNodes = new Stack<DecisionNode>();

      myChildNodes.push( node );
      while ( !myChildNodes.empty() )
      {
         DecisionNode myNode = myChildNodes.pop();
         // A null name never matches, so the result is empty.
         if ( myNode.getName().equals( name ) )
            foundNodes.add( myNode );

         // Children are pushed last-to-first so they pop in list order. For root R with children A
         // and B, where A has child C, the visit order is R, A, C, B. The result keeps that order.
         for ( int j = myNode.getChildNodeCount() - 1; j >= 0; j-- )
            myChildNodes.push( myNode.getChildNode( j ) );
      }

      return foundNodes;
   }

   /**
    * Finds the first decision node with the given name. The search is for all direct
    * children of this node.
    *
    * @param name
    * The name to search for
    *
    * @return The first node found with this name, or null if not found
    */
   public DecisionNode findFirstChild( String name )
   {
      // Only direct children are checked, in list order.
      for ( DecisionNode child : pcGetchildren( this ) )
      {
         if ( child.getName().equals( name ) )
            return child;
      }

      return null;
   }

	/**
	 * Retrieves the first node that has the given name, from this node to the child nodes.
    *
	 * @param name - The name to search for
    * @return DecisionNode - the first node found with this name, or null if not found
    */
   public DecisionNode findFirstNode( String name )
   {
      return findFirstNode( this, name );
   }

   // Depth-first search that includes the starting node and stops at the first match.
   private DecisionNode findFirstNode( DecisionNode node, String name )
   {
      Stack<DecisionNode> myChildNodes = new Stack<DecisionNode>();

      myChildNodes.push( node );
      while ( !myChildNodes.empty() )
      {
         DecisionNode myNode = myChildNodes.pop();
         if ( myNode.getName().equals( name ) )
            return myNode;

         // Children are pushed in list order, so the last child is popped and checked first. For
         // example, if siblings A then B are both named "x", B is returned.
         for ( DecisionNode child : pcGetchildren( myNode ) )
            myChildNodes.push( child );
      }

      return null;
   }

    /**
     * Adds another node to this node as a child node.  A child node will inherit the input flow
     * from its parent node.  If the parent node produces a match that is directed toward the child
     * node, then the child node's match that is specified in the collaboration will also
     * be produced.
     *
     * @param node The node to add as a child.
     *
     * @throws DecisionTreeException will be thrown if the child has an non-null parent
     */
    public void addChildNode( DecisionNode node )
          throws DecisionTreeException
   {
      // Null and already-parented nodes are rejected before the self check.
      verifyOrphan( node );
      if ( node == this )
         throw new DecisionTreeException( "An attempt was made to add a node to itself." );
      // The parent is set before the node is added, so the node's parent and this node's child
      // list agree.
      pcSetparent( node, this );
      pcGetchildren( this ).add( node );
   }

   /**
    * Adds another node to this node as a child node, at he specified location in the child nodes.
    * A child node will inherit the input flow from its parent node.  If the parent node produces
    * a match that is directed toward the child node, then the child node's match that is
    * specified in the collaboration will also be produced.
    *
    * @param node The node to add as a child
    * @param index The location to add the child, beginning with zero
    *
    * @throws DecisionTreeException will be thrown if the child has an non-null parent
    */
   public void addChildNode( int index, DecisionNode node )
   {
      verifyOrphan( node );
      if ( node == this )
         throw new DecisionTreeException( "An attempt was made to add a node to itself." );

      // A negative index is clamped to 0.
      if ( index < 0 )
         index = 0;
      pcSetparent( node, this );
      // An index past the end appends. For example, index 9 with 3 children adds at position 3.
      if ( index > pcGetchildren( this ).size() )
         pcGetchildren( this ).add( node );
      else
         pcGetchildren( this ).add( index, node );
   }


   /**
    * Adds another node as a child node after any other child nodes that match this name. If
    * no matches are found, it is added at the end.
    * @param nodeName The node's name to look for
    * @param node The node to add after the specified one
    * @see #addChildNode
    */
   public void addChildNodeAfter( String nodeName, DecisionNode node )
   {
      // Only the first child with this name is used. For example, with children [a, b, a], a node
      // added after "a" goes to index 1. With no match, it is appended.
      int index = getChildNodeIndex( nodeName );
      addChildNode( index == -1 ? pcGetchildren( this ).size() : (index + 1), node );
   }


   /**
    * Adds another node as a child node before any other child nodes that match this name. If
    * no matches are found, it is added at the top.
    * @param nodeName The node's name to look for
    * @param node The node to add before the specified one
    * @see #addChildNode
    */
   public void addChildNodeBefore( String nodeName, DecisionNode node )
   {
      int index = getChildNodeIndex( nodeName );
      // The node is inserted before the first matching child, or at index 0 if no child matches.
      addChildNode( index == -1 ? 0 : index, node );
   }


    // Precondition for every add: the node is non-null and has no parent.
    private void verifyOrphan( DecisionNode node )
          throws DecisionTreeException
    {
       if ( node == null )
          throw new DecisionTreeException( "An attempt was made to add null as a child node." );
       if ( pcGetparent( node ) != null )
          throw new DecisionTreeException( "An attempt was made to add a node that appears to " +
                "already be in a decision tree.  Call remove on the node before adding it to the tree." );
    }
    
    public void removeSelf()
    {
       // A root node has no parent, so this does nothing.
       if ( pcGetparent( this ) != null )
          pcGetparent( this ).removeChildNode( this );
    }

	/**
	 * Removes a child node from the children attribute.  The node will be removed from the 
    * children list if the arguement specified in database identifier matches the database
    * identifier of the children.
    * 
    * @param node - The node that is to be removed from the node list
    * @throws DecisionTreeException - if the node is not a child of this
	 */
	public void removeChildNode( DecisionNode node )
			throws DecisionTreeException
	{
      // The parent link is cleared only after the node was actually found and removed from this
      // node's children.
      boolean removedNode = pcGetchildren( this ).remove( node );

      if ( !removedNode )
         throw new DecisionTreeException( "An attempt was made to remove a child node that does " +
               "not appear to be a direct child of this node" );

      // The parent is read first, so that a stored node whose parent was not loaded yet has the
      // value it held when the dependent node is deleted
      pcGetparent( node );
      pcSetparent( node, null );
	}

    /**
     * Removes and returns a child node from this node at the specified index based on the
     * order it was stored in this node.
     *
     * @param index The location set on the child node, beginning with zero
     *
     * @return The sub-node that was removed
     *
     * @throws IndexOutOfBoundsException If the index is less than zero or greater than or equal
     *                                   to the number of child nodes contained in this node
     */
   public DecisionNode removeChildNode( int index )
         throws IndexOutOfBoundsException
   {
      // The removed node becomes an orphan and can be added elsewhere.
      DecisionNode node = pcGetchildren( this ).remove( index );
      pcSetparent( node, null );
      return node;
   }


    /**
     * Removes all of the children for this node.
     */
    public void removeAllChildren()
    {
       for ( DecisionNode child : pcGetchildren( this ) )
       {
          pcSetparent( child, null );
       }
       pcGetchildren( this ).clear();
    }

    /**
     * Retrieves the child node at the specified location.
     *
     * @param index The location set for the child node, beginning with zero
     *
     * @return The sub-node for this index position
     *
     * @throws IndexOutOfBoundsException If the index is less than zero or greater than or equal
     *                                   to the number of child nodes contained in this node
     */
    public DecisionNode getChildNode( int index )
          throws IndexOutOfBoundsException
    {
		return pcGetchildren( this ).get( index );
    }

   /**
    * Retrieves the child node as an array of nodes.  This operation will return all the child
    * nodes for this particular node.
    *
    * @return An array with all of the child nodes for this node
    */
   public DecisionNode[] getChildNodes()
   {
      // Returns a new array, so changes to it do not alter the child list.
      return pcGetchildren( this ).toArray( new DecisionNode[pcGetchildren( this ).size()] );
   }


    /**
     * Gets the number of child nodes defined for this node.
     *
     * @return The number of child nodes
     */
    public int getChildNodeCount()
    {
       return pcGetchildren( this ).size();
    }

    /**
     * Retrieves the index of the first matching child node name that exists in this node.
     *
     * @param nodeName The name of the child node to look for
     *
     * @return The index of the first matching node found; otherwise, a value of -1
     */
    public int getChildNodeIndex( String nodeName )
    {
       // The first match wins; returns -1 when no child has the name.
       for ( int i = 0; i < pcGetchildren( this ).size(); i++ )
          if ( pcGetchildren( this ).get( i ).getName().equals( nodeName ) )
             return i;
       return -1;
    }

    /**
     * Defines the <code>SelectionCriteria</code> object for this decision node.
     *
     * @param criteria - the criteria to set on the node, or null if no criteria is desired
     */
    public void setSelectionCriteria( SelectionCriteria criteria )
    {
       pcSetcriteria( this, criteria );
    }
    
    /**
     * Retrieves the selection criteria for the decision node.
     * 
     * @return A <code>SelectionCriteria</code> for this node, or null if no criteria is set
     */
    public SelectionCriteria getSelectionCriteria() {
		return pcGetcriteria( this );
	}

   /**
    * Refresh this object from its datastore.  This results in two items occurring.
    * <ul>
    *    <li>All updates are made to the database (flushed to the database)</li>
    *    <li>all data refreshed from database needs no update to the database.</li>
    * </ul>
    */
	public void refreshDeep()
	{
      // Each node is refreshed before its children are read, so the child list walked is the
      // refreshed one.
      Stack<DecisionNode> myChildNodes = new Stack<DecisionNode>();
      myChildNodes.push( this );
      while ( !myChildNodes.empty() )
      {
         DecisionNode myNode = myChildNodes.pop();
         myNode.refresh();

         // refresh the node's selection criteria
         if ( pcGetcriteria( myNode ) != null )
            pcGetcriteria( myNode ).refreshDeep();

         for ( DecisionNode child : pcGetchildren( myNode ) )
            myChildNodes.push( child );
      }
	}


    /**
     * Remove the matching sub-nodes by name.
     *
     * @param name The node name to match
     */
    public void removeNodes( String name )
    {
       removeNodes( this, name, null );
    }

    public void removeNodes( String name, String parentName )
    {
       removeNodes( this, name, parentName );
    }

    @Override
    protected void preStore()
    {
       // The timestamp is set before the superclass store logic runs, so it is part of the stored
       // state.
       pcSetupdateTimestamp( this, System.currentTimeMillis() );
       super.preStore();
    }
    
    /* (non-Javadoc)
     * @see com.elronor.persistence.AbstractPersistableObject#makeDirty()
     */
    public void makeDirty() {
       // The node is marked dirty through the updateTimestamp field.
       PersistenceUtil.makeDirty(this, "updateTimestamp");
    }
    
    // A matching node is removed together with its whole subtree, and its descendants are not
    // searched. With parentName set, a match is removed only when its direct parent has that name.
    // If the starting node matches, its children are not searched, and it stays in place unless it
    // has a parent.
    private static void removeNodes( DecisionNode node, String name, String parentName )
    {
       Stack<DecisionNode> myChildNodes = new Stack<DecisionNode>();

       myChildNodes.push( node );
       while ( !myChildNodes.empty() )
       {
          DecisionNode myNode = myChildNodes.pop();
          if ( myNode.getName().equals( name ) )
          {
             if ( parentName == null )
                myNode.removeSelf();
             else if (myNode.getParent() != null
                   && parentName.equals(myNode.getParent().getName()))
                myNode.removeSelf();
          } else {
             // Children are taken from a snapshot array, not from the live list.
             for ( DecisionNode child : myNode.getChildNodes() )
                myChildNodes.push( child );
          }
       }
    }

   public int pcGetEnhancementContractVersion()
   {
      return 2;
   }

   // Resets every managed field to its Java default, including a null children list.
   protected void pcClearFields()
   {
      children = null;
      criteria = null;
      jpaId = 0L;
      jpaVersion = 0;
      name = null;
      parent = null;
      updateTimestamp = 0L;
   }

   // The class is abstract, so OpenJPA cannot create instances of it through these factory
   // methods.
   public PersistenceCapable pcNewInstance( StateManager manager, Object oid, boolean clear )
   {
      throw new UserException();
   }

   public PersistenceCapable pcNewInstance( StateManager manager, boolean clear )
   {
      throw new UserException();
   }

   protected static int pcGetManagedFieldCount()
   {
      return 7;
   }

   @SuppressWarnings("unchecked")
   public void pcReplaceField( int index )
   {
      // Indices below pcInheritedFieldCount belong to a superclass and are rejected; relative
      // index 0..6 follows pcFieldNames.
      int relativeIndex = index - pcInheritedFieldCount;
      if ( relativeIndex < 0 )
         throw new IllegalArgumentException();
      switch ( relativeIndex )
      {
         case 0:
            children = (ArrayList<DecisionNode>) pcStateManager.replaceObjectField( this, index );
            return;
         case 1:
            criteria = (SelectionCriteria) pcStateManager.replaceObjectField( this, index );
            return;
         case 2:
            jpaId = pcStateManager.replaceLongField( this, index );
            return;
         case 3:
            jpaVersion = pcStateManager.replaceIntField( this, index );
            // Records that the version has been loaded, which pcIsDetached uses as evidence of
            // detachment.
            pcVersionInit = true;
            return;
         case 4:
            name = pcStateManager.replaceStringField( this, index );
            return;
         case 5:
            parent = (DecisionNode) pcStateManager.replaceObjectField( this, index );
            return;
         case 6:
            updateTimestamp = pcStateManager.replaceLongField( this, index );
            return;
         default:
            throw new IllegalArgumentException();
      }
   }

   public void pcReplaceFields( int[] indices )
   {
      for ( int i = 0; i < indices.length; i++ )
         pcReplaceField( indices[i] );
   }

   public void pcProvideField( int index )
   {
      int relativeIndex = index - pcInheritedFieldCount;
      if ( relativeIndex < 0 )
         throw new IllegalArgumentException();
      switch ( relativeIndex )
      {
         case 0:
            pcStateManager.providedObjectField( this, index, children );
            return;
         case 1:
            pcStateManager.providedObjectField( this, index, criteria );
            return;
         case 2:
            pcStateManager.providedLongField( this, index, jpaId );
            return;
         case 3:
            pcStateManager.providedIntField( this, index, jpaVersion );
            return;
         case 4:
            pcStateManager.providedStringField( this, index, name );
            return;
         case 5:
            pcStateManager.providedObjectField( this, index, parent );
            return;
         case 6:
            pcStateManager.providedLongField( this, index, updateTimestamp );
            return;
         default:
            throw new IllegalArgumentException();
      }
   }

   public void pcProvideFields( int[] indices )
   {
      for ( int i = 0; i < indices.length; i++ )
         pcProvideField( indices[i] );
   }

   protected void pcCopyField( DecisionNode node, int index )
   {
      int relativeIndex = index - pcInheritedFieldCount;
      if ( relativeIndex < 0 )
         throw new IllegalArgumentException();
      switch ( relativeIndex )
      {
         case 0:
            children = node.children;
            return;
         case 1:
            criteria = node.criteria;
            return;
         case 2:
            jpaId = node.jpaId;
            return;
         case 3:
            jpaVersion = node.jpaVersion;
            return;
         case 4:
            name = node.name;
            return;
         case 5:
            parent = node.parent;
            return;
         case 6:
            updateTimestamp = node.updateTimestamp;
            return;
         default:
            throw new IllegalArgumentException();
      }
   }

   // Copying is only permitted between instances that share the same non-null state manager.
   public void pcCopyFields( Object source, int[] indices )
   {
      DecisionNode node = (DecisionNode) source;
      // The state manager comparison is done first, so a null source manager with a non-null
      // target fails here with IllegalArgumentException.
      if ( node.pcStateManager != pcStateManager )
         throw new IllegalArgumentException();
      if ( pcStateManager == null )
         throw new IllegalStateException();
      for ( int i = 0; i < indices.length; i++ )
         pcCopyField( node, indices[i] );
   }

   public Object pcGetGenericContext()
   {
      if ( pcStateManager == null )
         return null;
      return pcStateManager.getGenericContext();
   }

   @Override
   public Object pcFetchObjectId()
   {
      if ( pcStateManager == null )
         return null;
      return pcStateManager.fetchObjectId();
   }

   @Override
   public boolean pcIsDeleted()
   {
      if ( pcStateManager == null )
         return false;
      return pcStateManager.isDeleted();
   }

   public boolean pcIsDirty()
   {
      if ( pcStateManager == null )
         return false;
      StateManager manager = pcStateManager;
      // Gives OpenJPA a chance to detect changes made outside the tracked setters before reporting
      // dirty state.
      RedefinitionHelper.dirtyCheck( manager );
      return manager.isDirty();
   }

   public boolean pcIsNew()
   {
      if ( pcStateManager == null )
         return false;
      return pcStateManager.isNew();
   }

   public boolean pcIsPersistent()
   {
      if ( pcStateManager == null )
         return false;
      return pcStateManager.isPersistent();
   }

   public boolean pcIsTransactional()
   {
      if ( pcStateManager == null )
         return false;
      return pcStateManager.isTransactional();
   }

   public boolean pcSerializing()
   {
      if ( pcStateManager == null )
         return false;
      return pcStateManager.serializing();
   }

   public void pcDirty( String fieldName )
   {
      if ( pcStateManager == null )
         return;
      pcStateManager.dirty( fieldName );
   }

   @Override
   public StateManager pcGetStateManager()
   {
      return pcStateManager;
   }

   public Object pcGetVersion()
   {
      // Without a state manager, the version is taken from the local field.
      if ( pcStateManager == null )
         return new Integer( jpaVersion );
      return pcStateManager.getVersion();
   }

   // When a manager is already attached, that manager decides what replaces it. The new manager is
   // assigned directly only on first attachment.
   public synchronized void pcReplaceStateManager( StateManager manager ) throws SecurityException
   {
      if ( pcStateManager != null )
      {
         pcStateManager = pcStateManager.replaceStateManager( manager );
         return;
      }
      pcStateManager = manager;
   }

   public void pcCopyKeyFieldsToObjectId( FieldSupplier supplier, Object oid )
   {
      throw new InternalException();
   }

   public void pcCopyKeyFieldsToObjectId( Object oid )
   {
      throw new InternalException();
   }

   // Field index 2 is jpaId, the only key field.
   public void pcCopyKeyFieldsFromObjectId( FieldConsumer consumer, Object oid )
   {
      LongId id = (LongId) oid;
      consumer.storeLongField( 2 + pcInheritedFieldCount, id.getId() );
   }

   public void pcCopyKeyFieldsFromObjectId( Object oid )
   {
      jpaId = ((LongId) oid).getId();
   }

   // The object id is built from a String form of the key.
   public Object pcNewObjectIdInstance( Object oid )
   {
      return new LongId( DecisionNode.class, (String) oid );
   }

   public Object pcNewObjectIdInstance()
   {
      return new LongId( DecisionNode.class, jpaId );
   }

   // Getters and setters below share one pattern. Without a state manager they read or write the
   // field directly. With one, a read first calls accessingField so lazily loaded fields are
   // fetched. A write goes through the manager so the change is tracked, and the field is not
   // assigned here.
   private static final ArrayList<DecisionNode> pcGetchildren( DecisionNode node )
   {
      if ( node.pcStateManager == null )
         return node.children;
      int index = pcInheritedFieldCount + 0;
      node.pcStateManager.accessingField( index );
      return node.children;
   }

   private static final void pcSetchildren( DecisionNode node, ArrayList<DecisionNode> children )
   {
      if ( node.pcStateManager == null )
      {
         node.children = children;
         return;
      }
      node.pcStateManager.settingObjectField( node, pcInheritedFieldCount + 0, node.children, children, 0 );
   }

   private static final SelectionCriteria pcGetcriteria( DecisionNode node )
   {
      if ( node.pcStateManager == null )
         return node.criteria;
      int index = pcInheritedFieldCount + 1;
      node.pcStateManager.accessingField( index );
      return node.criteria;
   }

   private static final void pcSetcriteria( DecisionNode node, SelectionCriteria criteria )
   {
      if ( node.pcStateManager == null )
      {
         node.criteria = criteria;
         return;
      }
      node.pcStateManager.settingObjectField( node, pcInheritedFieldCount + 1, node.criteria, criteria, 0 );
   }

   private static final long pcGetjpaId( DecisionNode node )
   {
      if ( node.pcStateManager == null )
         return node.jpaId;
      int index = pcInheritedFieldCount + 2;
      node.pcStateManager.accessingField( index );
      return node.jpaId;
   }

   private static final void pcSetjpaId( DecisionNode node, long jpaId )
   {
      if ( node.pcStateManager == null )
      {
         node.jpaId = jpaId;
         return;
      }
      node.pcStateManager.settingLongField( node, pcInheritedFieldCount + 2, node.jpaId, jpaId, 0 );
   }

   private static final int pcGetjpaVersion( DecisionNode node )
   {
      if ( node.pcStateManager == null )
         return node.jpaVersion;
      int index = pcInheritedFieldCount + 3;
      node.pcStateManager.accessingField( index );
      return node.jpaVersion;
   }

   private static final void pcSetjpaVersion( DecisionNode node, int jpaVersion )
   {
      if ( node.pcStateManager == null )
      {
         node.jpaVersion = jpaVersion;
         // A version set while unmanaged marks the instance as having a version, which makes
         // pcIsDetached report TRUE.
         node.pcVersionInit = true;
         return;
      }
      node.pcStateManager.settingIntField( node, pcInheritedFieldCount + 3, node.jpaVersion, jpaVersion, 0 );
   }

   private static final String pcGetname( DecisionNode node )
   {
      if ( node.pcStateManager == null )
         return node.name;
      int index = pcInheritedFieldCount + 4;
      node.pcStateManager.accessingField( index );
      return node.name;
   }

   private static final void pcSetname( DecisionNode node, String name )
   {
      if ( node.pcStateManager == null )
      {
         node.name = name;
         return;
      }
      node.pcStateManager.settingStringField( node, pcInheritedFieldCount + 4, node.name, name, 0 );
   }

   private static final DecisionNode pcGetparent( DecisionNode node )
   {
      if ( node.pcStateManager == null )
         return node.parent;
      int index = pcInheritedFieldCount + 5;
      node.pcStateManager.accessingField( index );
      return node.parent;
   }

   private static final void pcSetparent( DecisionNode node, DecisionNode parent )
   {
      if ( node.pcStateManager == null )
      {
         node.parent = parent;
         return;
      }
      node.pcStateManager.settingObjectField( node, pcInheritedFieldCount + 5, node.parent, parent, 0 );
   }

   private static final long pcGetupdateTimestamp( DecisionNode node )
   {
      if ( node.pcStateManager == null )
         return node.updateTimestamp;
      int index = pcInheritedFieldCount + 6;
      node.pcStateManager.accessingField( index );
      return node.updateTimestamp;
   }

   private static final void pcSetupdateTimestamp( DecisionNode node, long updateTimestamp )
   {
      if ( node.pcStateManager == null )
      {
         node.updateTimestamp = updateTimestamp;
         return;
      }
      node.pcStateManager.settingLongField( node, pcInheritedFieldCount + 6, node.updateTimestamp,
            updateTimestamp, 0 );
   }

   // The result has three states. TRUE or FALSE comes from the state manager when one exists.
   // Without one, detached state, a nonzero version or pcVersionInit each count as evidence of
   // detachment. null means it cannot be determined.
   public Boolean pcIsDetached()
   {
      if ( pcStateManager != null )
      {
         if ( pcStateManager.isDetached() )
            return Boolean.TRUE;
         return Boolean.FALSE;
      }
      if ( pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED )
         return Boolean.TRUE;
      if ( jpaVersion != 0 )
         return Boolean.TRUE;
      if ( pcVersionInit )
         return Boolean.TRUE;
      return null;
   }

   public Object pcGetDetachedState()
   {
      return pcDetachedState;
   }

   public void pcSetDetachedState( Object detachedState )
   {
      pcDetachedState = detachedState;
   }

   // The read order must mirror writeExternal exactly: unmanaged data, detached state, state
   // manager, then the seven fields in index order. A change to one side without the other
   // corrupts every field read after it.
   @Override
   @SuppressWarnings("unchecked")
   public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException
   {
      pcReadUnmanaged( input );
      pcSetDetachedState( input.readObject() );
      pcReplaceStateManager( (StateManager) input.readObject() );
      children = (ArrayList<DecisionNode>) input.readObject();
      // Index 0 is children, so the list just read is handed back to the state manager for
      // proxying before the remaining fields are read.
      if ( pcStateManager != null )
         pcStateManager.proxyDetachedDeserialized( 0 );
      criteria = (SelectionCriteria) input.readObject();
      jpaId = input.readLong();
      jpaVersion = input.readInt();
      name = (String) input.readObject();
      parent = (DecisionNode) input.readObject();
      updateTimestamp = input.readLong();
   }

   protected void pcReadUnmanaged( ObjectInput input ) throws IOException, ClassNotFoundException
   {
   }

   @Override
   public void writeExternal( ObjectOutput output ) throws IOException
   {
      pcWriteUnmanaged( output );
      // If the state manager writes the detached form itself, nothing more is written here. In
      // that case the stream layout depends on the manager, not on the field list below.
      if ( pcStateManager != null )
      {
         if ( pcStateManager.writeDetached( output ) )
            return;
      }
      else
      {
         output.writeObject( pcGetDetachedState() );
         // Writes a null placeholder for the state manager so readExternal's second readObject
         // always has a value to consume.
         output.writeObject( null );
      }
      output.writeObject( children );
      output.writeObject( criteria );
      output.writeLong( jpaId );
      output.writeInt( jpaVersion );
      output.writeObject( name );
      output.writeObject( parent );
      output.writeLong( updateTimestamp );
   }

   protected void pcWriteUnmanaged( ObjectOutput output ) throws IOException
   {
   }

}
