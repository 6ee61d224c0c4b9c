package com.elronor.rosettanet.pip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * Pip contains the list of activities with actions.
 */
public class Pip
{

	/**
	 * Builds the key for PipManager's map. For example, code "3A4" and version "V02.00" give
	 * "3A4:V02.00". If one part is missing the other is returned alone, and both missing give
	 * null.
	 */
	public static String buildKey(String indicatorCode, String version)
	{
		if (indicatorCode == null)
			return version;
		if (version == null)
			return indicatorCode;
		return indicatorCode + ':' + version;
	}


    private String indicatorCode;
    private String name;
    private String version;
    private List activities = new ArrayList();

    /**
     * Constructor for Pip() expects indicator code , messagename and version.
     * @param indicatorCode The indicator code of the Pip.
     * @param name Name of the Pip.
     * @param version Version of the Pip.
     */
    public Pip(String indicatorCode, String name, String version)
    {
        this.indicatorCode = indicatorCode;
        this.name = name;
        this.version = version;
    }

    /**
     * Create a PIP object from a Pip xml element.
     * @param pipElement The DOM xml element.
     */
    public Pip(Element pipElement)
    {
        this(pipElement.attributeValue("code"),
             pipElement.attributeValue("name"),
             pipElement.attributeValue("version"));

        // Each Activity element is built eagerly. One bad Activity throws out of this constructor,
        // so the whole Pip is not created.
        Iterator activityIterator = pipElement.elementIterator("Activity");

        while(activityIterator.hasNext())
        {
            this.addActivity(new Activity((Element)activityIterator.next()));
        }

    }

    public String getIndicatorCode()
    {
        return indicatorCode;
    }

    public void setIndicatorCode(String indicatorCode)
    {
        this.indicatorCode = indicatorCode;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    /**
     * Add a Activity to the PIP
     * @param activity An Activity to add.
     */
    public void addActivity(Activity activity)
    {
        activities.add(activity);
    }

    /**
     * Get the list of Activities.
     * @return List of activities
     */
    public List getActivities()
    {
        // This is a read-only view over the live list. Callers cannot add to it, but they do see
        // activities added later through addActivity.
        return Collections.unmodifiableList(activities);
    }

    /**
     * Searches through the list of configured actions for a particular dtd
     * or root element. Returns the matching action, or null if no match is 
     * found.
     */
    public Action findAction(String docType)
    {
        // Activities are searched in document order, and the first match stops the search.
        Action action = null;
        Activity activity = null;

        Iterator iterator = activities.iterator();

        while(iterator.hasNext())
        {
            activity = (Activity)iterator.next();

            action = activity.findAction(docType);

            if(action != null)
            {
                break;
            }

        }

        return action;
    }

	/** 
	 * Searches through the list of configured actions for a particular name. Returns the
	 * matching Action, or null if not found.
	 */
	public Action findActionByName(String name) {
		Action action = null;
		Activity activity = null;

		Iterator iterator = activities.iterator();
		while (iterator.hasNext()) {
			activity = (Activity) iterator.next();
			action = activity.findActionByName(name);
			if (action != null) {
				break;
			}
		}
		return action;
	}

	/**
	 * Returns the "key" used to cache this Pip instance in the PipManager.
	 * @return The key built from the indicator code and version.
	 */
	public String getKey()
	{
		return buildKey(getIndicatorCode(), getVersion());
	}

	/**
	 * Runs the same search as findAction, reduced to a yes or no answer.
	 */
	public boolean isDocTypeConfigured(String docType)
	{
		Iterator iterator = activities.iterator();

		while (iterator.hasNext())
		{
			Activity activity = (Activity)iterator.next();

			Action action = activity.findAction(docType);
			if (action != null)
			{
				return true;
			}
		}

		return false;
	}
}
