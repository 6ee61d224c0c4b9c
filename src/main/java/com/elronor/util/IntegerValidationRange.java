/*
 * Holds an integer range whose ends may each be inclusive or exclusive, and answers membership,
 * bounds, a list of its values and a bracket notation.
 */
package com.elronor.util;

/**
 * Represents a immutable int validation range
 * @NotThreadSafe
 *
 */
public final class IntegerValidationRange {
	private final int lowerEnd;
	private final int higherEnd;
	private final boolean lowerInclusive;
	private final boolean higherInclusive;
	private String stringRepresentation;
	private int[] possibleValues;
	
	public IntegerValidationRange(int lowerEnd, int higherEnd) {
		this(lowerEnd, higherEnd, true, true);
	}
	public IntegerValidationRange(int lowerEnd, int higherEnd, boolean lowerInclusive, boolean higherInclusive) {
		if(!lowerInclusive && !higherInclusive && lowerEnd == higherEnd) {
			throw new IllegalArgumentException("Invalid range");
		}
		// Reversed ends are swapped, but the inclusive flags keep their positions; e.g. (10, 5,
		// false, true) gives lowerEnd 5 exclusive and higherEnd 10 inclusive, so values 6 to 10.
		if(lowerEnd < higherEnd) {
			this.lowerEnd = lowerEnd;
			this.higherEnd = higherEnd;
		}
		else {
			this.lowerEnd = higherEnd;
			this.higherEnd = lowerEnd;
		}
		
		this.lowerInclusive = lowerInclusive;
		this.higherInclusive = higherInclusive;
	}	
	public int getLowerEnd(){
		return lowerEnd;
	}
	public int getHigherEnd(){
		return higherEnd;
	}
	
	public int getMinValue() {
		return lowerInclusive ? lowerEnd : lowerEnd+1;
	}
	public int getMaxValue() {
		return higherInclusive ? higherEnd : higherEnd-1;
	}
	
	public int[] getPossibleValues() {
		if(possibleValues == null) {
			// Built once and cached; [2;4] yields {2, 3, 4}, and a range with no member, such as
			// ]3;4[, yields an empty array.
			possibleValues = new int[getMaxValue()-getMinValue()+1];
			for(int i=getMinValue();i<=getMaxValue();i++){
				possibleValues[i-getMinValue()] = i;
			}
		}
		
		return possibleValues;
	}
	
	public boolean isInRange(int value){
		return value>=getMinValue() && value<=getMaxValue();
	}
	
	
	public String toString() {
		if(stringRepresentation == null) {
			StringBuilder sb = new StringBuilder();
			// Exclusive ends use outward-facing brackets, e.g. ]5;10] for 5 excluded and 10
			// included.
			if(lowerInclusive) {
				sb.append('[');
			}
			else {
				sb.append(']');
			}
			
			sb.append(lowerEnd).append(';').append(higherEnd);
			
			if(higherInclusive) {
				sb.append(']');
			}
			else {
				sb.append('[');
			}
			
			stringRepresentation = sb.toString();
		}
		
		return stringRepresentation;
	}
}
