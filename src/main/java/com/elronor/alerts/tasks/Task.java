package com.elronor.alerts.tasks;

import com.elronor.persistence.AbstractPersistableObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.persistence.PersistentCollection;

/**
 * A task for users, created by the task alert action: a title, type, priority and state, the
 * notes written by the alert's formatter, the users it is assigned to, and what created it (for
 * an alert, "AlertDefinitionId" and the definition's id). TaskManager stores, finds and removes
 * tasks.
 */
@Entity
@Table(name = "alertsTasks")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Task extends AbstractPersistableObject {

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "Created")
    private Date created;

    @Column(name = "CreatorType")
    private String creatorType;

    @Column(name = "CreatorValue")
    private String creatorValue;

    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;

    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Lob
    @Column(name = "Notes")
    private String notes;

    @Externalizer("com.elronor.alerts.tasks.Priority.toString")
    @Factory("com.elronor.alerts.tasks.Priority.fromString")
    @Persistent
    @Column(name = "Priority")
    private Priority priority;

    @Externalizer("com.elronor.alerts.tasks.TaskState.toString")
    @Factory("com.elronor.alerts.tasks.TaskState.fromString")
    @Persistent
    @Column(name = "State")
    private TaskState state;

    @Column(name = "Title")
    private String title;

    @Column(name = "Type")
    private String type;

    @PersistentCollection
    @Externalizer("com.elronor.alerts.PersistenceUtil.StringCollectionExternalizer")
    @Factory("com.elronor.alerts.PersistenceUtil.StringCollectionFactory")
    @Column(name = "UserIds")
    private Collection<String> userIds;

    /**
     * A new task in state New with Normal priority, created now.
     *
     * @param title the title of the task
     * @param creatorType what kind of thing created the task, e.g. "AlertDefinitionId"
     * @param creatorValue which one created it, e.g. the alert definition's id
     */
    public Task(String title, String creatorType, String creatorValue) {
        this.title = title;
        this.creatorType = creatorType;
        this.creatorValue = creatorValue;
        this.created = new Date();
        this.state = TaskState.New;
        this.priority = Priority.Normal;
        this.userIds = new ArrayList<String>();
    }

    /**
     * Constructor used by the persistence layer.
     */
    public Task() {
    }

    public long getJpaId() {
        return this.jpaId;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Assigns the task to one more user. The collection is replaced, so that the change is
     * recorded.
     */
    public void addUserId(String userId) {
        Collection<String> current = this.userIds;
        Collection<String> ids = (current == null) ? new ArrayList<String>() : new ArrayList<String>(current);
        ids.add(userId);
        this.userIds = ids;
    }
}
