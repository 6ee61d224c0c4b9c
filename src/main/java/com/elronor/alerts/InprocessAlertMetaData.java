package com.elronor.alerts;

import com.elronor.alerts.sources.TimeLapseSource;
import com.elronor.alerts.sources.criteria.Expression;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * An inprocess alert contains a set of parrallel arrays. The information in 
 * those arrays represents information about the inprocess alert.
 */

public class InprocessAlertMetaData {
	/** Logger instance  */
	private static final Logger logger = Logger.getLogger(InprocessAlertMetaData.class.getName());	

    /***************************************************************************
     * Member Variables - Parallel Arrays
     **************************************************************************/
	/** A collection of Expression objects   */
    private List expressions;

    /** A collection of TimeLapseSource objects   */
    private List timeLapseSources;

    /** A collection of Lists   */
    private List actions;

    /** A collection of strings containing the expression text   */
    private List expressionsText;

	/***************************************************************************
	 * Constructors
	 **************************************************************************/
    /**
     * ctor
     */
    public InprocessAlertMetaData()    {
		// All four lists start empty and are parallel: index i in each describes the same entry.
		// Nothing here keeps their sizes equal, so callers must add to every list in the same
		// order.
		expressions = new ArrayList();
		timeLapseSources = new ArrayList();
		actions = new ArrayList();
		expressionsText = new ArrayList();

    }//public InprocessAlertMetaData()   

	/*************************************************************************//** 
     * Gets expressions .
     * 
     * @return Returns the expressions.
     */
    public List getExpressions()
    {
        // Returns the live list, so changes made through it alter this object.
        return expressions;
 
    }/* public List getExpressions()*/

    /*************************************************************************//** 
     * Gets getTimeLapseSources .
     * 
     * @return Returns the collection of TimeLapseSource objects.
     */
    public List getTimeLapseSources()
    {
        return timeLapseSources;
 
    }/* public List getTimeLapseSources()*/

    /*************************************************************************//** 
     * Gets actions.
     * 
     * @return Returns the collection of Lists.
     */
    public List getActions()
    {
        return actions;
 
    }/* public List getActions()*/

    /*************************************************************************//** 
     * Gets expressionsText .
     * 
     * @return Returns the collection of Strings.
     */
    public List getExpressionsText()
    {
        return expressionsText;
 
    }/* public List getExpressionsText()*/
    
    /*************************************************************************//** 
     * Get an Expression by index.
     * 
     * @return Returns the Expression object
     */
    public Expression getExpression(int index)
    {
    	Expression rslt_expression;
    	
    	// Past the end this returns null rather than throwing. A negative index still throws.
    	if ( index >= expressions.size() ) {
    		rslt_expression = null;
    	}//if ( index >= expressions.size() )
    	else {
    		rslt_expression = (Expression) expressions.get( index );
    	}
    	
        return rslt_expression;
 
    }/* public Expression getExpression(int index)*/
    
    /*************************************************************************//** 
     * Get a TimeLapseSource by index.
     * 
     * @return Returns the requested object.
     */
    public TimeLapseSource getTimeLapseSource(int index)
    {
        // Unlike getExpression, an index past the end throws IndexOutOfBoundsException here.
        return (TimeLapseSource) timeLapseSources.get( index );
 
    }/* public TimeLapseSource getTimeLapseSource(int index)*/

    /*************************************************************************//** 
     * Get an actions object by index.
     * 
     * @return Returns the requested object.
     */
    public List getActions(int index)
    {
    	// Also throws past the end. Each element is itself a List of actions for one entry.
        return (List) actions.get( index );
 
    }/* public List getActions(int index)*/

    /*************************************************************************//** 
     * Get an expression string by index.
     * 
     * @return Returns the requested object.
     */
    public String getExpressionText(int index)
    {
    	String rslt_string;
    	
    	if ( index >= expressionsText.size() ) {
    		rslt_string = null;
    	}//if ( index >= expressionsText.size() )
    	else {
    		rslt_string = (String) expressionsText.get( index );
    	}
        
        return rslt_string;
 
    }/* public String getExpressionText(int index)*/

    /*************************************************************************//** 
     * Add an Expression object to the collection
     */
    public void add(Expression expression)
    {
    	// The add overload is chosen by the argument's declared type. A String goes to the
    	// expression texts and any List goes to actions.
    	expressions.add( expression );
 
    }/* public void add(Expression expression)*/

    /*************************************************************************//** 
     * Add an TimeLapseSource object to the collection
     */
    public void add(TimeLapseSource timeLapseSource)
    {
    	timeLapseSources.add( timeLapseSource );
 
    }/* public void add(TimeLapseSource timeLapseSource)*/

    /*************************************************************************//** 
     * Add an list object to the collection
     */
    public void add(List listOfActions)
    {
    	actions.add( listOfActions );
 
    }//public void add(List listOfActions)

    /*************************************************************************//** 
     * Add an expression string to the collection
     */
    public void add(String expressionText)
    {
    	expressionsText.add( expressionText );
 
    }/* public void add(String expressionText)*/



}//public class InprocessAlertMetaData
