package com.elronor.alerts.actions;

import com.elronor.alerts.ActiveAlert;
import com.elronor.alerts.InprocessAlert;
import com.elronor.alerts.actions.formatters.AlertFormatter;
import com.elronor.alerts.tasks.Priority;
import com.elronor.alerts.tasks.Task;
import com.elronor.alerts.tasks.TaskManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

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

import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.persistence.PersistentCollection;

/**
 * Task based implementation of {@link IAlertAction}. With this action, an alert
 * will create a task for the specified users.
 */
@Entity
@Table( name = "alertsTaskActions" )
@PrimaryKeyJoinColumn( name = "OID" )
@Inheritance( strategy = InheritanceType.JOINED )
@edu.umd.cs.findbugs.annotations.SuppressWarnings( value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN",
        justification = "these findbugs are in the OpenJPA code, not fixable from our code." )
public class TaskAction extends AbstractAlertAction {

    @Column( name = "Title" )
    private String title;

    /**
     * The whole collection is stored in a single column through the externalizer and factory pair.
     */
    @PersistentCollection
    @Externalizer( "com.elronor.alerts.PersistenceUtil.StringCollectionExternalizer" )
    @Factory( "com.elronor.alerts.PersistenceUtil.StringCollectionFactory" )
    @Column( name = "UserIds" )
    private Collection<String> userIds;

    /**
     * The priority is stored as its string form and rebuilt with fromString.
     */
    @Externalizer( "com.elronor.alerts.tasks.Priority.toString" )
    @Factory( "com.elronor.alerts.tasks.Priority.fromString" )
    @Persistent
    @Column( name = "Priority" )
    private Priority priority;

    /**
     * The formatter is persisted and deleted with this action and, being dependent, is also
     * deleted once no longer referenced. That is why setFormatter and copyInto never leave two
     * actions pointing at one formatter.
     */
    @OneToOne( cascade = { CascadeType.PERSIST, CascadeType.REMOVE },
               fetch = FetchType.LAZY )
    @JoinColumn( name = "FormatterOID", nullable = false )
    @Dependent( value = true )
    private AlertFormatter formatter;

    @Column( name = "Type" )
    private String type;

    /**
     * Constructor
     * 
     * @param title The title of the tasks created by this action.
     * @param type The type of tasks created by this action.
     * @param aAlertFormatter The alert formatter.
     */
    public TaskAction( String title, String type,
            AlertFormatter aAlertFormatter ) {

        super();
        userIds = new ArrayList<String>();
        this.title = title;
        this.type = type;
        formatter = aAlertFormatter;
        // New actions default to low priority until setPriority is called.
        priority = Priority.Low;
    }

    /**
     * Constructor used by the persistence layer.
     */
    public TaskAction() {
    }

    /*
     * (non-Javadoc)
     * @see com.elronor.alerts.actions.AbstractAlertAction#copy()
     */
    @Override
    public Object copy() {

        // The new action briefly shares this formatter; copyInto then replaces it with a copy, so
        // the two actions never share one dependent formatter.
        Object tempCopy = new TaskAction( getTitle(), getType(), getFormatter() );
        copyInto( tempCopy );
        return tempCopy;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.elronor.alerts.actions.AbstractAlertAction#copyInto(java
     * .lang.Object)
     */
    @Override
    public void copyInto( Object anObject ) {

        if ( anObject == null ) {
            return;
        }

        super.copyInto( anObject );

        // Anything other than a TaskAction fails with a ClassCastException, after the superclass
        // fields have already been copied.
        TaskAction tempAction = (TaskAction) anObject;

        tempAction.setTitle( getTitle() );
        // Appends rather than replaces, so ids already on the target stay and duplicates are
        // possible. The target's list must be non-null, which an instance from the no-arg
        // constructor does not satisfy until it is loaded.
        tempAction.userIds.addAll( this.userIds );
        tempAction.setPriority( getPriority() );
        // assigned directly so the formatter shared with this action is not removed
        tempAction.formatter = (AlertFormatter) getFormatter().copy();
        tempAction.setType( getType() );
    }

    /**
     * Adds a user id to receive tasks that are created by this action.
     * 
     * @param aUserId The user id to receive.
     */
    public void addUserId( String aUserId ) {

        this.userIds.add( aUserId );
    }

    /**
     * Returns the alert formatter that will format the notes of the created
     * tasks.
     * 
     * @return the alert formatter
     */
    public AlertFormatter getFormatter() {

        return this.formatter;
    }

    /**
     * @return the priority
     */
    public Priority getPriority() {

        return this.priority;
    }

    /**
     * Returns the title for tasks that are created by this action.
     * 
     * @return the title.
     */
    public String getTitle() {

        return this.title;
    }

    /**
     * Returns the task type of tasks that are created by this action.
     * 
     * @return the task type.
     */
    public String getType() {

        return this.type;
    }

    /**
     * Returns user ids that will receive the tasks.
     * 
     * @return an unmodifiable collection of user ids.
     */
    public Collection<String> getUserIds() {

        // This is a read-only view of the live list, so later additions and removals show through
        // it.
        return Collections.unmodifiableCollection( this.userIds );
    }

    /**
     * Returns whether the specified user id is in the list of users to be
     * notified (ignoring case).
     * 
     * @param aUserId The user id to search for.
     * @return whether the specified user id is in the list of users to be
     * notified.
     */
    public boolean containsUserId( String aUserId ) {

        if ( aUserId == null ) {
            return false;
        }

        boolean tempReturn = false;
        for ( String tempId : getUserIds() ) {
            // The match ignores case, unlike removeUserId, which removes only an exact match.
            if ( aUserId.toLowerCase().equals( tempId.toLowerCase() ) ) {
                tempReturn = true;
                break;
            }
        }

        return tempReturn;
    }

    /**
     * Returns the number of user ids that are in the list of users to be
     * tasked.
     * 
     * @return the number of user ids.
     */
    public int getNumberOfUserIds() {

        // userIds is null on an instance built by the persistence constructor and not yet loaded.
        return this.userIds == null ? 0 : this.userIds.size();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.elronor.alerts.actions.IAlertAction#invoke(com.elronor
     * .alerts.ActiveAlert)
     */
    @Override
    public void invoke( ActiveAlert anActiveAlert ) {

        // One task is created for all configured users, keyed to the alert definition id.
        Task tempTask = new Task( getTitle(), "AlertDefinitionId", anActiveAlert
                .getAlertDefinition().getId() );
        tempTask.setPriority( getPriority() );
        tempTask.setType( getType() );
        OutputStream tempOut = new ByteArrayOutputStream();

        // The formatter writes into memory, and the notes are decoded with the platform default
        // charset.
        getFormatter().format( anActiveAlert, tempOut );
        tempTask.setNotes( tempOut.toString() );
        for ( String tempId : getUserIds() ) {
            tempTask.addUserId( tempId );
        }

        TaskManager.getInstance().addTask( tempTask );
    }

    /*
     * (non-Javadoc)
     * @see
     * com.elronor.alerts.actions.IAlertAction#invoke(com.elronor
     * .alerts.InprocessAlert)
     */
    @Override
    public void invoke( InprocessAlert anInprocessAlert ) {

        Task tempTask = new Task( getTitle(), "AlertDefinitionId",
                anInprocessAlert.getAlertDefinition().getId() );
        tempTask.setPriority( getPriority() );
        tempTask.setType( getType() );

        OutputStream tempOut = new ByteArrayOutputStream();

        getFormatter().format( anInprocessAlert.getAlertDefinition(),
                anInprocessAlert.getAllComplexSourceData(), tempOut );
        tempTask.setNotes( tempOut.toString() );
        for ( String tempId : getUserIds() ) {
            tempTask.addUserId( tempId );
        }

        TaskManager.getInstance().addTask( tempTask );
    }

    /**
     * Removes all user ids from the list of users.
     */
    public void removeAllUserIds() {

        this.userIds.clear();
    }

    /**
     * Removes a user id from the list of users.
     * 
     * @param aUserId The user id to remove.
     */
    public void removeUserId( String aUserId ) {

        // Matching is case-sensitive, and only the first equal entry is removed.
        this.userIds.remove( aUserId );
    }

    /**
     * Sets the alert formatter that will format the notes of the created
     * tasks.
     * 
     * @param aAlertFormatter The alert formatter.
     */
    public void setFormatter( AlertFormatter aAlertFormatter ) {

        // An equal formatter returns early so the formatter still in use is not removed. Any other
        // value, including null, removes the old formatter first, because this action owns it.
        if ( getFormatter() != null ) {
            if ( getFormatter().equals( aAlertFormatter ) ) {
                return;
            }

            getFormatter().remove();
        }

        this.formatter = aAlertFormatter;
    }

    /**
     * @param aPriority the priority to set
     */
    public void setPriority( Priority aPriority ) {

        this.priority = aPriority;
    }

    /**
     * Sets the title for tasks that are created by this action.
     * 
     * @param aTitle The title to set.
     */
    public void setTitle( String aTitle ) {

        this.title = aTitle;
    }

    /**
     * Sets the task type for tasks that are created by this action.
     * 
     * @param aType The task type to set.
     */
    public void setType( String aType ) {

        this.type = aType;
    }

}
