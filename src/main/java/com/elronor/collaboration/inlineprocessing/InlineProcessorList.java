package com.elronor.collaboration.inlineprocessing;

import com.elronor.collaboration.Message;
import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.persistence.ElementDependent;

/**
 * The ordered inline processors of an exchange point, error processor or inline processing
 * action. Executing the list runs each processor on the message in turn.
 */
@Entity
@Table(name = "InlineProcessorLists")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class InlineProcessorList extends AbstractPersistableObject implements Copyable {

	@Id
	@GeneratedValue()
	@Column(name="OID")
	private long jpaId;

	@Version
	@Column(name="JdoVersion")
	private int jpaVersion;

	// Processors are owned by the list and deleted with it.
	@OneToMany(fetch=FetchType.EAGER, cascade={CascadeType.PERSIST,CascadeType.REMOVE})
	@JoinColumn(name="InlineProcessorListOID")
	@OrderColumn(name="ListIndex")
	@ElementDependent(true)
	private List<InlineProcessor> processors = new ArrayList<InlineProcessor>();

	public InlineProcessorList() {}

	public long getJpaId() {
		return jpaId;
	}

	public void add(InlineProcessor processor) {
		processors.add(processor);
	}

	public InlineProcessor get(int index) {
		return processors.get(index);
	}

	public int size() {
		return processors.size();
	}

	public void clear() {
		processors.clear();
	}

	/**
	 * Runs every processor on the message, in list order. The first failure stops the run.
	 */
	public void execute(Message message) throws InlineProcessingException {
		for (InlineProcessor processor : new ArrayList<InlineProcessor>(processors)) {
			processor.execute(message);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof InlineProcessorList)) return false;
		return new ArrayList<InlineProcessor>(processors).equals(new ArrayList<InlineProcessor>(((InlineProcessorList) o).processors));
	}

	@Override
	public int hashCode() {
		return new ArrayList<InlineProcessor>(processors).hashCode();
	}

	@Override
	public Object copy() {
		InlineProcessorList theCopy = new InlineProcessorList();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * Appends copies of this list's processors to the destination list.
	 */
	@Override
	public void copyInto(Object destination) {
		if (destination == null) return;
		InlineProcessorList theCopy = (InlineProcessorList) destination;
		for (InlineProcessor processor : processors) {
			theCopy.add((InlineProcessor) processor.copy());
		}
	}
}
