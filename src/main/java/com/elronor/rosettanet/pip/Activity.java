package com.elronor.rosettanet.pip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * The Activity is a container for a list of the RosettaNet PIP actions for
 * one activity.
 */

public class Activity
{

    private String name;
    private int retryAttempts;
    private List<Action> actions = new ArrayList<Action>();

    /**
     * Constructor for Activity object.
     * @param name The activity name.
     */
    public Activity(String name)
    {
        this.name = name;
    }

    /**
     * Constructor for Activity object by xml activity element
     * @param activityElement The dom xml activity element.
     */
    public Activity(Element activityElement)
    {

        this(activityElement.attributeValue("name"));
        // retryAttempts is required. A missing or non-numeric value makes parseInt throw
        // NumberFormatException, and the enclosing Pip is not built.
        this.retryAttempts = Integer.parseInt(activityElement.attributeValue("retryAttempts"));

        // Actions keep document order, which decides which one findAction returns when several
        // match.
        Iterator actionIterator = activityElement.elementIterator("Action");

        while(actionIterator.hasNext())
        {
            addAction(new Action((Element)actionIterator.next()));
        }


    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Adds an Action to the container
     * @param action The new Action to add.
     */
    public void addAction(Action action)
    {
		// This is the only place the back link from Action to Activity is made.
		action.setParentActivity(this);
        actions.add(action);
    }

    /**
     * Returns a list of Actions for this container
     * @return a list of Actions.
     */
    public List getActions()
    {
        // Returns the backing list. Anything added through it skips addAction and gets no parent.
        return actions;
    }

    /**
     * Returns the number of retry attempts for this activity.
     * @return The number.
     */
    public int getRetryAttempts()
    {
        return retryAttempts;
    }

    public void setRetryAttempts(int retryAttempts)
    {
        this.retryAttempts = retryAttempts;
    }

    /**
     * Searches through the list of configured actions for a particular dtd
     * or root element. Returns the matching action, or null if no match is 
     * found.
     */
    public Action findAction(String docType)
    {
        Action action = null;
        Action theAction = null;

        for (Object o : actions)
        {
            action = (Action)o;

            // Matches either the dtd or the root element, ignoring case, and the first action in
            // list order wins. A null docType matches nothing.
            if ((action.getDtd() != null
                    && action.getDtd().equalsIgnoreCase(docType))
                    || (action.getRootElement() != null
                    && action.getRootElement().equalsIgnoreCase(docType)))
            {
                theAction = action;
                break;
            }
        }
        return theAction;
    }

		/**
		 * Searches through the list of configured actions for a particular name. Returns the
		 * matching Action, or null if not found.
		 */
		public Action findActionByName(String name) {
			Action action = null;
			Action theAction = null;

			for (Object o : actions) {
				action = (Action) o;
				// The name match is case-sensitive, unlike findAction.
				if (   (action.getName() != null)
						&& (action.getName().equals(name))
						) {
					theAction = action;
					break;
				}
			}
			return theAction;
		}

	public String toString()
	{
		return "Activity{" +
				"name=" + name +
				", retryAttempts=" + retryAttempts +
				'}';
	}
}
