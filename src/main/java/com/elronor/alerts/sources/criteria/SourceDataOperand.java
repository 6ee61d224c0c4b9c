package com.elronor.alerts.sources.criteria;

import com.elronor.alerts.DataElement;
import com.elronor.alerts.SourceData;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * An <code>Operator</code> that has a name. The <code>SourceData</code>
 * objects are keyed by name, so look up into the list of
 * <code>LocalData</code> using the name. <br>
 * 
 * Like while adding an element, this class also has the capability to specify
 * the index of the <code>SourceData</code> in the list which has this element.
 * As more than one <code>SourceData</code> can have the same key name,
 * specifying the index of the <code>SourceData</code> that contains this
 * element will eliminate the ambiguity in getting the element.
 */
@Entity
@Table(name = "alertsSourceDataOperands")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class SourceDataOperand extends ValueOperand {

	/*
	 ************************************************************
	 * Fields                                                   *
	 ************************************************************
	*/

	/**
	 * Column for index of the SourceData in the list that contains this
	 * sourceElement.
	 */
	@Column(name = "SourceDataIndex")
	private int sourceDataIndex = 0;
	
	/*
	 ************************************************************
	 * Methods                                                  *
	 ************************************************************
	*/

	/**
	 * Constructor for the SourceDataOperand object.
	 * 
	 * @param elementName
	 *                Name of the <code>SourceData</code> object in the list
	 *                that has this element.
	 */
	public SourceDataOperand(String elementName) {
		// The name is kept as the inherited operand value, and the source data index stays 0,
		// which selects the last SourceData.
		super(elementName);
	}

	/**
	 * Constructor for the SourceDataOperand object that specifies the index of
	 * the <code>SourceData</code> object that has this element.
	 * 
	 * @param elementName
	 *                Name of the <code>SourceData</code> object in the list
	 *                that has this element.
	 * @param sourceDataIndex
	 *                index of the <code>SourceData</code> object that has
	 *                this element.
	 */
	public SourceDataOperand(String elementName, int sourceDataIndex) {
		super(elementName);
		// Positive values are 1-based positions, 0 is the last entry, and negative values count
		// back from the last.
		this.sourceDataIndex = sourceDataIndex;
	}

	/**
	 * No-argument constructor used by the persistence layer.
	 */
	public SourceDataOperand() {}

	/**
	 * Returns name of the element that is held by this
	 * <code>SourceDataOperand</code>. This name can be used to get the value
	 * from <code>SourceData</code> objects.
	 * 
	 * @return String name of the element held by this
	 *         <code>SourceDataOperand</code>.
	 */
	public String getElementName() {
		// Calls toString on whatever the inherited getValue returns, so this throws if that is
		// null.
		return super.getValue().toString();
	}

	/**
	 * Returns the index of the <code>SourceData</code> object that contains
	 * this element.
	 * 
	 * @return int index of the <code>SourceData</code> object that contains
	 *         this element.
	 */
	public int getSourceDataIndex() {
		return this.sourceDataIndex;
	}

	/**
	 * Returns the value of the element. The <code>ElementName</code> in this
	 * <code>SourceDataOperand</code> will be searched in the
	 * <code>SourceData</code> given by the source data index. If the element
	 * is not found in this <code>SourceData</code>, <code>null</code> is
	 * returned.
	 * 
	 * @param sourceData
	 *                Array of <code>SourceData</code> objects.
	 * @return Object The value of the element.
	 */
	public Object getValue(List<SourceData> sourceData) {
		// Uses the stored index, so an operand built without one always reads the last SourceData.
		return getValue(sourceData, sourceDataIndex);
	}

	/**
	 * Returns the value of the element. The <code>ElementName</code> in this
	 * <code>SourceDataOperand</code> will be searched in a
	 * <code>SourceData</code>, that is represented by the index value. If the
	 * element is not found in this <code>SourceData</code>, <code>null</code>
	 * is returned. <br>
	 * 
	 * Even if the is 0 based array. index >0 is used to represent the
	 * <code>SourceData</code> objects normally i.e. the 1st SourceData has an
	 * index of 1 and the second has an index of 2 etc. Index =0 is used for the
	 * last SourceData element and -1 for the second last etc.
	 * 
	 * @param sourceData
	 *                Array of <code>SourceData</code> objects.
	 * @param index
	 *                index representing element in <code>SourceData</code>
	 *                array.
	 * @return Object The value of the element.
	 */
	public Object getValue(List<SourceData> sourceData, int index) {
		SourceData data;
		DataElement element;
		// A null or empty list yields null for every index.
		if (sourceData == null || sourceData.size() == 0) {
			return null;
		}
		// Index 0 selects the last entry: with 3 entries this reads get(2).
		if (index == 0) {
			data = sourceData.get(sourceData.size() - 1);
		} else if (index > 0) {
			// Positive indexes are 1-based: with 3 entries, index 3 reads get(2) and index 4
			// returns null.
			if (index > sourceData.size()) {
				return null;
			}
			data = sourceData.get(index - 1);
		} else {
			// Negative indexes count back from the last entry: with 3 entries, -1 reads get(1), -2
			// reads get(0), and -3 gives 3 - 1 - 3 = -1, so null is returned.
			if ((sourceData.size() - 1 + index) < 0) {
				return null;
			}
			data = sourceData.get(sourceData.size() - 1 + index);
		}
		// The list may hold null entries, which are treated as a missing element.
		if (data == null) {
			return null;
		}
		// The cast requires the inherited value to be a String; any other type throws
		// ClassCastException.
		element = data.getData((String) value);
		if (element == null) {
			return null;
		}
		return element.getValue();
	}
}
