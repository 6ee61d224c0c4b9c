package com.elronor.alerts.sources.criteria;

import com.elronor.alerts.DataType;
import com.elronor.alerts.SentinelTime;
import com.elronor.alerts.SourceData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * CompareOperator is the class which represent binary operators that compare data, like "equal to",
 * "greater than", "less than", etc.
 * <p>
 * To use this class, specify the left-hand side, the right-hand side and the operator you want to
 * use to compare the two values.
 */
@Entity
@Table(name = "alertsCompareOperators")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class CompareOperator extends BinaryOperator {
	private static final Logger logger = Logger.getLogger(CompareOperator.class);
	
	/**
	 * the type of compare
	 */	
	@Persistent
    @Column(name = "Type")
    @Externalizer("com.elronor.alerts.sources.criteria.CompareOperatorType.toString")
    @Factory("com.elronor.alerts.sources.criteria.CompareOperatorType.fromString")
	private CompareOperatorType type;
	
	/**
	 * Create the CompareOperator.
	 * @param type the type of compare operator
	 * @param leftOperand the left hand side of the comparison
	 * @param rightOperand the right hand side of the comparison
	 */
	public CompareOperator(CompareOperatorType type, Expression leftOperand, Expression rightOperand) {
		super(leftOperand, rightOperand);
		// The type is not checked here. A null type makes every typed evaluation fail with a
		// NullPointerException on type.equals.
		this.type = type;
	}

	/**
	 * Evaluate the data between the two operands.
	 * @param sourceData array of source data points
	 * @return true if any compared pair of values satisfies the current operator.
	 */
	@Override
	public boolean evaluate(List<SourceData> sourceData) {
		// An empty list means the operand is not bound to a sequence number and is read from the
		// whole list instead.
		List<Integer> listLeft = getComplexList(sourceData, leftOperand);
		List<Integer> listRight = getComplexList(sourceData, rightOperand);	
		
		// Every left position is compared with every right position, and the first pair that
		// satisfies the operator ends the search. With 3 left and 2 right positions, up to 6
		// comparisons run.
		if(listLeft.size() > 0) {
			for(Integer indexLeft: listLeft) {
				if(listRight.size() > 0) {
					for(Integer indexRight: listRight) {
						Object leftValue = leftOperand.getValue(sourceData, indexLeft);
						Object rightValue = rightOperand.getValue(sourceData, indexRight);
						if(evaluateData(leftValue, rightValue)) return true;
					}
				} else {
					Object leftValue = leftOperand.getValue(sourceData, indexLeft);
					Object rightValue = rightOperand.getValue(sourceData);
					if(evaluateData(leftValue, rightValue)) return true;
				}
			}
		} else if(listRight.size() > 0) {
			for(Integer indexRight: listRight) {
				Object leftValue = leftOperand.getValue(sourceData);
				Object rightValue = rightOperand.getValue(sourceData, indexRight);
				if(evaluateData(leftValue, rightValue)) return true;
			}		
		} else {
			Object leftValue = leftOperand.getValue(sourceData);
			Object rightValue = rightOperand.getValue(sourceData);
			return evaluateData(leftValue, rightValue);
		}	
 
		// Reached only when at least one side had positions and no pair satisfied the operator.
		return false;
	}
	
	/**
	 * Collect the 1-based positions of the source data whose sequence number matches
	 * the index of a SourceDataOperand.
	 */
	private List<Integer> getComplexList(List listSourceData, Expression expression) {
		List<Integer> sourceDataIndexes = new ArrayList<Integer>();
		
		if(expression instanceof SourceDataOperand) {
			SourceDataOperand sdo = (SourceDataOperand) expression;
			boolean getFirstIndex = true;
			// Operand indexes are 1-based, so index k selects entries whose sequence number is
			// k-1. An index of 0 becomes -1 and yields an empty list, which tells evaluate to read
			// that operand without a position.
			int sourceDataIndex = sdo.getSourceDataIndex() -1;
			if(sourceDataIndex == -1) return sourceDataIndexes;
			
			// An operand index of -1 selects the sequence number preceding the last one
			if(sourceDataIndex == -2) {
				int firstIndex = 0;
				// Walks backwards from the last entry and stops at the first sequence number that
				// differs from it. With sequence numbers [1,1,2,2,3], the last is 3 and the result
				// is 2, so positions 3 and 4 are returned.
				for(int i = listSourceData.size()-1; i >= 0; i --) {
					SourceData sd = (SourceData)listSourceData.get(i);
							
					if(getFirstIndex) {
						getFirstIndex = false;
						firstIndex = sd.getSequenceNum();
					} else {
						if(firstIndex != sd.getSequenceNum()) {
							sourceDataIndex = sd.getSequenceNum();
							break;
						}
					}			
				}
			}
			
			// If the backward scan found no differing sequence number, sourceDataIndex is still -2
			// and matches only entries whose sequence number is -2.
			for(int i = 0; i < listSourceData.size(); i ++) {
				SourceData sd = (SourceData)listSourceData.get(i);			
				if(sd.getSequenceNum() == sourceDataIndex) {
					// Stored 1-based to match the position argument that getValue(List, int)
					// takes.
					sourceDataIndexes.add(i +1 );
				}
			}	
		} 
		
		return sourceDataIndexes;
	}
	
	/**
	 * Actual data evaluation function
	 */
	private boolean evaluateData(Object leftValue, Object rightValue) { 
		// A missing value fails every operator, including NotEquals.
		if(leftValue == null || rightValue == null) return false;	
		DataType commonType = DataType.getCommonType(leftValue, rightValue);
		
		if(commonType.equals(DataType.String)){
			return this.evaluateString(leftValue, rightValue);
		} else	if(commonType.equals(DataType.Integer)){
			return evaluateInteger(leftValue, rightValue);
		} else if(commonType.equals(DataType.Long)){
			return evaluateLong(leftValue, rightValue);
		} else if(commonType.equals(DataType.Double)){
			return evaluateDouble(leftValue, rightValue);
		} else if(commonType.equals(DataType.TimeSpan)){
			return evaluateTimeSpan(leftValue, rightValue);
		} else if(commonType.equals(DataType.Boolean)){
			return evaluateBoolean(leftValue, rightValue);
		} else if(commonType.equals(DataType.SentinelTime)) {
			return evaluateSentinelTime(leftValue, rightValue);
		} else if(commonType.equals(DataType.Date)){
			return evaluateDate(leftValue, rightValue);
		}

		// A common type not listed above makes the comparison false rather than throwing.
		return false;
	}
	
    /**
     * Compare the two values using the current operator.
     * @param leftSourceData array of source data points that used as the left hand side of the 
     * expression
     * @param rightSourceData array of source data points that used as the right hand side of the 
     * expression
     * @return true if leftSourceData compared to rightSourceData using the current operator is true.
     */
    @Override
    public boolean evaluate(List<SourceData> leftSourceData, List<SourceData> rightSourceData){
    	// Each operand reads its own list, and no sequence-number positions are used in this
    	// overload.
    	Object leftValue = leftOperand.getValue(leftSourceData);
    	Object rightValue = rightOperand.getValue(rightSourceData);
    	return evaluateData(leftValue, rightValue);
    }
    
	/**
	 * Evaluate Boolean data type.
	 */
	private boolean evaluateBoolean(Object leftValue, Object rightValue) {
		boolean left = (Boolean)DataType.convert(leftValue, DataType.Boolean);
		boolean right = (Boolean)DataType.convert(rightValue, DataType.Boolean);
		
    	// Booleans have no ordering, so LessThan and GreaterThan both give the same result as
    	// NotEquals. LessThanOrEqual and GreaterThanOrEqual reach the throw.
    	if(type.equals(CompareOperatorType.Equals)) return left == right;
    	else if(type.equals(CompareOperatorType.NotEquals)) return left != right;
    	else if(type.equals(CompareOperatorType.LessThan)) return left != right;
    	else if(type.equals(CompareOperatorType.GreaterThan)) return left != right;
    	else {
    		throw new IllegalArgumentException("Unexpected CompareOperatorType: " + type.toString() );
    	}
	}


	/***
	 * Evaluate the date data type
	 */
	private boolean evaluateDate(Object leftValue, Object rightValue) {
		Date left = (Date)DataType.convert(leftValue, DataType.Date);
		Date right = (Date)DataType.convert(rightValue, DataType.Date);		
		
	    
	    if(type.equals(CompareOperatorType.Equals)){
	    	return left.equals(right);  
	    } else if(type.equals(CompareOperatorType.NotEquals)){
	    	return !left.equals(right);  
	    } else if(type.equals(CompareOperatorType.LessThan)) {
	    	return left.compareTo(right) < 0; 
	    } else if(type.equals(CompareOperatorType.GreaterThan)) {
	    	return left.compareTo(right) > 0; 
	    } else if(type.equals(CompareOperatorType.LessThanOrEqual)) {
	    	return left.compareTo(right) <= 0; 
	    } else if(type.equals(CompareOperatorType.GreaterThanOrEqual)) {
	    	return left.compareTo(right) >= 0; 
	    }else {
	    	throw new IllegalArgumentException("Unexpected CompareOperatorType: " + type.toString() );
	    }
	}
	
	/***
	 * Evaluate the SentinelTime type
	 */
	private boolean evaluateSentinelTime(Object leftValue, Object rightValue) {
		SentinelTime left = (SentinelTime)DataType.convert(leftValue, DataType.SentinelTime);
		SentinelTime right = (SentinelTime)DataType.convert(rightValue, DataType.SentinelTime);
		
		// The calendars use the default time zone and locale, so the time of day compared is local
		// time.
		Calendar calLeft = new GregorianCalendar();
		calLeft.setTime(left);
		Calendar calRight = new GregorianCalendar();
		calRight.setTime(right);
		
		// Reset year, month and day so that only the time of day is compared
		calLeft.set(0,0,0);
		calRight.set(0,0,0);
		Date dateLeft = calLeft.getTime();
		Date dateRight = calRight.getTime();
		
	    if(type.equals(CompareOperatorType.Equals)){
	    	return dateLeft.equals(dateRight);  
	    } else if(type.equals(CompareOperatorType.NotEquals)){
	    	return !dateLeft.equals(dateRight);  
	    } else if(type.equals(CompareOperatorType.LessThan)) {
	    	return dateLeft.compareTo(dateRight) < 0; 
	    } else if(type.equals(CompareOperatorType.GreaterThan)) {
	    	return dateLeft.compareTo(dateRight) > 0; 
	    } else if(type.equals(CompareOperatorType.LessThanOrEqual)) {
	    	return dateLeft.compareTo(dateRight) <= 0; 
	    } else if(type.equals(CompareOperatorType.GreaterThanOrEqual)) {
	    	return dateLeft.compareTo(dateRight) >= 0; 
	    } else {
	    	throw new IllegalArgumentException("Unexpected CompareOperatorType: " + type.toString() );
	    }	
	}
	
	/**
	 * Evaluate the Integer data type.
	 */
	private boolean evaluateInteger(Object leftValue, Object rightValue){
		int left = (Integer)DataType.convert(leftValue, DataType.Integer);
		int right = (Integer)DataType.convert(rightValue, DataType.Integer);
		logger.debug("Comparing " + left + " to " + right);
	    
	    if(type.equals(CompareOperatorType.Equals)) return left == right;  
	    else if(type.equals(CompareOperatorType.NotEquals)) return left != right;  
	    else if(type.equals(CompareOperatorType.LessThan)) return left < right; 
	    else if(type.equals(CompareOperatorType.GreaterThan)) return left > right; 
	    else if(type.equals(CompareOperatorType.LessThanOrEqual)) return left <= right; 
	    else if(type.equals(CompareOperatorType.GreaterThanOrEqual)) return left >= right; 
	    else {
	    	throw new IllegalArgumentException("Unexpected CompareOperatorType: " + type.toString() );
	    }	
	}
	
	/***
	 * Evaluate the Long data type.
	 */
	private boolean evaluateLong(Object leftValue, Object rightValue){
		long left = (Long)DataType.convert(leftValue, DataType.Long);
		long right = (Long)DataType.convert(rightValue, DataType.Long);
		logger.debug("Comparing " + left + " to " + right);
	    
	    if(type.equals(CompareOperatorType.Equals)) return left == right;  
	    else if(type.equals(CompareOperatorType.NotEquals)) return left != right;  
	    else if(type.equals(CompareOperatorType.LessThan)) return left < right; 
	    else if(type.equals(CompareOperatorType.GreaterThan)) return left > right; 
	    else if(type.equals(CompareOperatorType.LessThanOrEqual)) return left <= right; 
	    else if(type.equals(CompareOperatorType.GreaterThanOrEqual)) return left >= right; 
	    else {
	    	throw new IllegalArgumentException("Unexpected CompareOperatorType: " + type.toString() );
	    }	
	}
	
	/**
	 * Evaluate the Double data type.
	 */
	private boolean evaluateDouble(Object leftValue, Object rightValue) {
		double left = (Double)DataType.convert(leftValue, DataType.Double);
		double right = (Double)DataType.convert(rightValue, DataType.Double);
		logger.debug("Comparing " + left + " to " + right);
	    
	    // If either side is NaN, Equals and every ordered comparison are false and NotEquals is
	    // true.
	    if(type.equals(CompareOperatorType.Equals)) return left == right;  
	    else if(type.equals(CompareOperatorType.NotEquals)) return left != right;  
	    else if(type.equals(CompareOperatorType.LessThan)) return left < right; 
	    else if(type.equals(CompareOperatorType.GreaterThan)) return left > right; 
	    else if(type.equals(CompareOperatorType.LessThanOrEqual)) return left <= right; 
	    else if(type.equals(CompareOperatorType.GreaterThanOrEqual)) return left >= right; 
	    else {
	    	throw new IllegalArgumentException("Unexpected CompareOperatorType: " + type.toString() );
	    }	
	}	
	
	/**
	 * Evaluate the String data type.
	 */
	private boolean evaluateString(Object leftValue, Object rightValue){
		
		// This is a lexicographic, case-sensitive comparison by UTF-16 code units. For example,
		// "10" sorts before "9" and "Z" sorts before "a".
		String left = leftValue.toString();
		String right = rightValue.toString();
		logger.debug("Comparing " + left + " to " + right);
		
	    if(type.equals(CompareOperatorType.Equals)) return left.equals(right);  
	    else if(type.equals(CompareOperatorType.NotEquals)) return !left.equals(right);  
	    else if(type.equals(CompareOperatorType.LessThan)) return left.compareTo(right) < 0; 
	    else if(type.equals(CompareOperatorType.GreaterThan)) return left.compareTo(right) > 0; 
	    else if(type.equals(CompareOperatorType.LessThanOrEqual)) return left.compareTo(right) <= 0; 
	    else if(type.equals(CompareOperatorType.GreaterThanOrEqual)) return left.compareTo(right) >= 0; 
	    else {
	    	throw new IllegalArgumentException("Unexpected CompareOperatorType: " + type.toString() );
	    }	
	}						
	
	/**
	 * Evaluate the TimeSpan data type.
	 */
	private boolean evaluateTimeSpan(Object leftValue, Object rightValue){
		// Time spans are converted to long and compared numerically. They are not compared as
		// dates.
		long left = (Long)DataType.convert(leftValue, DataType.Long);
		long right = (Long)DataType.convert(rightValue, DataType.Long);
	    
	    if(type.equals(CompareOperatorType.Equals)) return left == right;  
	    else if(type.equals(CompareOperatorType.NotEquals)) return left != right;  
	    else if(type.equals(CompareOperatorType.LessThan)) return left < right; 
	    else if(type.equals(CompareOperatorType.GreaterThan)) return left > right; 
	    else if(type.equals(CompareOperatorType.LessThanOrEqual)) return left <= right; 
	    else if(type.equals(CompareOperatorType.GreaterThanOrEqual)) return left >= right; 
	    else {
	    	throw new IllegalArgumentException("Unexpected CompareOperatorType: " + type.toString() );
	    }	
	}	

	/**
	 * Get the type of operator
	 * @return type of operator
	 */
	public CompareOperatorType getType() {
		return type;
	}
	
	
	/**
	 * Set the type of the operator
	 * @param type the type of operator
	 */
	public void setType(CompareOperatorType type) {
		this.type = type;
	}

	/**
	 * Write out the contents of this compare expression
	 */
	@Override
	public String toString(){
		// A null part becomes an empty string, but the separating spaces are kept. The output
		// therefore always has exactly two spaces.
		return (this.leftOperand == null ? "" : this.leftOperand.toString()) + " " + 
		(this.type == null ? "" : this.type.toString()) + " " + 
		(this.rightOperand == null ? "" : this.rightOperand.toString()); 
	}

    /**
     * No-argument constructor for JPA. It leaves type and both operands unset until they are
     * loaded or set.
     */
    public CompareOperator() {
    }
}
