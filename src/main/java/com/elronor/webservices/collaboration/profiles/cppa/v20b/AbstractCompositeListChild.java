package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;

import org.w3c.dom.Element;

/**
 * A child of a CompositeList (Composite or Encapsulation) with its id, mimetype and
 * mimeparameters attributes.
 */
public abstract class AbstractCompositeListChild extends AbstractCpaElement {

	private String id;

	private String mimetype;

	private String mimeparameters;

	public AbstractCompositeListChild() {
		init();
	}

	public AbstractCompositeListChild(Element element) throws CPPAParserException {
		super(element);
		init();
		parseChild(element);
	}

	/**
	 * Called by both constructors before any parsing, for subclasses to set up their fields.
	 */
	protected void init() {
	}

	/**
	 * Reads the attributes; id and mimetype are required.
	 */
	protected void parseChild(Element element) throws CPPAParserException {
		id = element.getAttributeNS(
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "id");
		if (StringUtil.isNullEmptyOrBlank(id)) {
			throw new CPPAParserException("id attribute is not present or is empty");
		}
		mimetype = element.getAttributeNS(
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "mimetype");
		if (StringUtil.isNullEmptyOrBlank(mimetype)) {
			throw new CPPAParserException("mimetype attribute is not present or is empty");
		}
		mimeparameters = element.getAttributeNS(
				"http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "mimeparameters");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMimetype() {
		return mimetype;
	}

	public void setMimetype(String mimetype) {
		this.mimetype = mimetype;
	}

	public String getMimeparameters() {
		return mimeparameters;
	}

	public void setMimeparameters(String mimeparameters) {
		this.mimeparameters = mimeparameters;
	}
}
