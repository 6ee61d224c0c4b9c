/*
 * Holds the configuration of one RosettaNet PIP action: the document it matches (DTD or root
 * element), the services, roles and classification codes of its sender and receiver, XPath
 * expressions for routing ids, an optional acknowledgement Signal and the rules for reading a PIP
 * instance id. The element constructor copies these from the attributes and child elements of an
 * Action element, and Activity.addAction links each action back to its parent. Activity and Pip
 * look actions up by DTD, root element or name, and PipManager.isSignalRequired checks getSignal
 * to decide whether a message needs an acknowledgement.
 */
package com.elronor.rosettanet.pip;

import com.dalrolia.util.StringUtil;

import org.dom4j.Element;

/**
 * The Action class is a container for the RosettaNet PIP action information.
 * It is loaded via the PipManager class. 
 */
public class Action
{

    /**
     * Set by Activity.addAction, not by either constructor, so it stays null for an action that
     * was never added to an activity.
     */
    private Activity parentActivity;
	private String name;
    private String dtd;
	private String rootElement;
    /**
     * The element constructor never reads this, so it stays false unless
     * setIncludedInTimeToPerform is called.
     */
    private boolean includedInTimeToPerform;
    private String fromService;
    private String toService;
    private String toRole;
    private String fromRole;
	private String globalDocumentFunctionCode;
	private String fromGlobalPartnerClassificationCode;
	private String toGlobalPartnerClassificationCode;
	/**
	 * Null when the Action element has no Signal child; PipManager.isSignalRequired treats null as
	 * meaning no acknowledgement is needed.
	 */
	private Signal signal;
    private boolean parsePipInstanceId;
    private String pipInstanceIdXpath;
    private String separator;
	private String fromRoutingIdXpath;
	private String toRoutingIdXpath;

    /**
     * Create an Action with a name
     * @param name The action name.
     */
    public Action( String name )
    {
        // Every other field keeps its default (null or false), so an action built this way has no
        // signal and does not parse a PIP instance id.
        this.name = name;
    }

    /**
     * Creates an Action based on an action element.
     * @param actionElement The xml action element.
     */
    public Action(Element actionElement)
    {
        // dom4j returns null for an absent attribute, so each field set below is null when its
        // attribute is missing.
        this(actionElement.attributeValue("name"));
        this.dtd = actionElement.attributeValue("dtd");
        this.rootElement = actionElement.attributeValue("rootElement");

		this.fromService = actionElement.attributeValue("fromService");
		this.toService   = actionElement.attributeValue("toService");
        this.toRole = actionElement.attributeValue("toRole");
        this.fromRole = actionElement.attributeValue("fromRole");

		this.globalDocumentFunctionCode                = actionElement.attributeValue("globalDocumentFunctionCode");
		this.fromGlobalPartnerClassificationCode       = actionElement.attributeValue("fromGlobalPartnerClassificationCode");
		this.toGlobalPartnerClassificationCode         = actionElement.attributeValue("toGlobalPartnerClassificationCode");
		this.fromRoutingIdXpath = actionElement.attributeValue("fromRoutingIdXpath");
		this.toRoutingIdXpath = actionElement.attributeValue("toRoutingIdXpath");


        // pick up signal configuration
		Element signalElement = actionElement.element("Signal");
		if (signalElement != null)
		{
			signal = new Signal(signalElement);
		}

        // pick up pipInstanceId parsing information.
        Element pipInstanceIdElement 
                = actionElement.element("PipInstanceId");

        // Without a PipInstanceId child, parsePipInstanceId stays false and both the xpath and the
        // separator stay null.
        if (pipInstanceIdElement != null)
        {
            // The flag comes from the parseFromServiceContent attribute as judged by
            // StringUtil.isTrue, so an absent attribute is handled by that helper rather than
            // here.
            this.parsePipInstanceId = StringUtil.isTrue( pipInstanceIdElement.attributeValue( "parseFromServiceContent" ) );
            this.pipInstanceIdXpath = pipInstanceIdElement.attributeValue( "xpath" );

			// For example, separator="/" is kept as "/", while an absent attribute, or one that
			// StringUtil.isNullEmptyOrBlank accepts, gives ":".
			this.separator = (StringUtil.isNullEmptyOrBlank(pipInstanceIdElement.attributeValue("separator"))) ? ":" : pipInstanceIdElement.attributeValue("separator"); // defaults to ':'
        }

    }
	public Activity getParentActivity() {
		return parentActivity;
	}

	/**
	 * Called by Activity.addAction; calling it directly does not put this action into the new
	 * activity's list, and any earlier activity still lists it.
	 */
	public void setParentActivity(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}

	public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDtd()
    {
        return dtd;
    }

    public void setDtd(String dtd)
    {
        this.dtd = dtd;
    }

    public String getRootElement()
    {
        return rootElement;
    }

    public void setRootElement(String rootElement)
    {
        this.rootElement = rootElement;
    }

    public boolean isIncludedInTimeToPerform()
    {
        return includedInTimeToPerform;
    }

    public void setIncludedInTimeToPerform(boolean includedInTimeToPerform)
    {
        this.includedInTimeToPerform = includedInTimeToPerform;
    }

    public String getFromService()
    {
        return fromService;
    }

    public void setFromService(String fromService)
    {
        this.fromService = fromService;
    }

    public String getToService()
    {
        return toService;
    }

    public void setToService(String toService)
    {
        this.toService = toService;
    }

    public String getToRole()
    {
        return toRole;
    }

    public void setToRole(String toRole)
    {
        this.toRole = toRole;
    }

    public String getFromRole()
    {
        return fromRole;
    }

    public void setFromRole(String fromRole)
    {
        this.fromRole = fromRole;
    }

	public String getGlobalDocumentFunctionCode() {
		return globalDocumentFunctionCode;
	}

	public void setGlobalDocumentFunctionCode(String globalDocumentFunctionCode) {
		this.globalDocumentFunctionCode = globalDocumentFunctionCode;
	}

	public String getFromGlobalPartnerClassificationCode() {
		return fromGlobalPartnerClassificationCode;
	}

	public void setFromGlobalPartnerClassificationCode(
			String fromGlobalPartnerClassificationCode) {
		this.fromGlobalPartnerClassificationCode = fromGlobalPartnerClassificationCode;
	}

	public String getToGlobalPartnerClassificationCode() {
		return toGlobalPartnerClassificationCode;
	}

	public void setToGlobalPartnerClassificationCode(
			String toGlobalPartnerClassificationCode) {
		this.toGlobalPartnerClassificationCode = toGlobalPartnerClassificationCode;
	}

	public Signal getSignal() {
		return signal;
	}

	public void setSignal(Signal signal) {
		this.signal = signal;
	}

    public boolean shouldParsePipInstanceId()
    {
        return this.parsePipInstanceId;
    }

    /**
     * Gives the same answer as shouldParsePipInstanceId, so the instance id is set only when it is
     * parsed from the service content.
     */
    public boolean shouldSetPipInstanceId()
    {
        return shouldParsePipInstanceId();
    }

    public void setParsePipInstanceId(boolean parseFromServiceContent)
    {
        this.parsePipInstanceId = parseFromServiceContent;
    }

    public String getPipInstanceIdXpath()
    {
        return pipInstanceIdXpath;
    }

    public void setPipInstanceIdXpath(String xpath)
    {
        this.pipInstanceIdXpath = xpath;
    }

    /**
     * Null when the element had no PipInstanceId child, because the ":" default is applied only
     * inside that branch of the constructor.
     */
    public String getPipInstanceIdSeparator()
    {
        return this.separator;
    }

	public void setFromRoutingIdXpath(final String fromRoutingIdXpath) {
		this.fromRoutingIdXpath = fromRoutingIdXpath;
	}

	public String getFromRoutingIdXpath() {
		return fromRoutingIdXpath;
	}

	public void setToRoutingIdXpath(final String toRoutingIdXpath) {
		this.toRoutingIdXpath = toRoutingIdXpath;
	}

	public String getToRoutingIdXpath() {
		return toRoutingIdXpath;
	}

	/**
	 * Prints parentActivity through Activity.toString, which shows only its name and retry
	 * attempts, so printing does not recurse back through the activity's action list into this
	 * action.
	 */
	public String toString() {
		return "Action{" +
				"parentActivity=" + parentActivity +
				", name=" + name +
				", dtd=" + dtd +
				", rootElement=" + rootElement +
				", includedInTimeToPerform=" + includedInTimeToPerform +
				", fromService=" + fromService +
				", toService=" + toService +
				", toRole=" + toRole +
				", fromRole=" + fromRole +
				", globalDocumentFunctionCode=" + globalDocumentFunctionCode +
				", fromGlobalPartnerClassificationCode=" + fromGlobalPartnerClassificationCode +
				", toGlobalPartnerClassificationCode=" + toGlobalPartnerClassificationCode +
				", signal=" + signal +
				", parsePipInstanceId=" + parsePipInstanceId +
				", pipInstanceIdXpath=" + pipInstanceIdXpath +
				", separator=" + separator +
				", fromRoutingIdXpath=" + fromRoutingIdXpath +
				", toRoutingIdXpath=" + toRoutingIdXpath +
				'}';
	}
}
