/*
 * Base SOAPHandler with no-op lifecycle and fault hooks, a name, an option map and an ordered list
 * of header processors. Subclasses supply invoke and getWSDL; nothing here runs the header
 * processors, it only keeps their order.
 */
package com.elronor.webservices.soap.handler;

import com.elronor.webservices.soap.SOAPMessageContext;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public abstract class AbstractSOAPHandler implements SOAPHandler {
	
	static Logger logger = Logger.getLogger("com.elronor.webservices.soap.axis.handler.AbstractHandler");
	
	protected Map options = new HashMap();
	protected String name;
	protected LinkedList headerProcessors = new LinkedList();

	protected AbstractSOAPHandler() {}
	
	public void initialize() {}

	public void cleanup() {}

	public boolean canHandleBlock(QName qname) {
		return false;
	}

	public void onFault(SOAPMessageContext msgContext) {}

	public void addSOAPHeaderProcessor(SOAPHeaderProcessor processor) {
		// A processor already present is moved, not duplicated: it is removed and appended at the
		// end.
		if(headerProcessors.contains(processor)) {
			headerProcessors.remove(processor);
		}
		headerProcessors.add(processor);
	}

	public void addSOAPHeaderProcessor(int index, SOAPHeaderProcessor processor) {
		if(headerProcessors.contains(processor)) {
			headerProcessors.remove(processor);
		}

		// Checked after the removal, so the index applies to the shortened list; an index at or
		// past the size appends, e.g. size 2 and index 5 puts it at position 2.
		if(headerProcessors.size() <= index) {
			headerProcessors.add(processor);
		}
		else {
			headerProcessors.add(index, processor);
		}
	}

	public boolean removeSOAPHeaderProcessor(SOAPHeaderProcessor processor) {
		return headerProcessors.remove(processor);
	}

	public SOAPHeaderProcessor removeSOAPHeaderProcessor(int index) {
		// Indexes at or past the size yield null rather than an exception.
		if(headerProcessors.size() <= index) {
			return null;
		}
		return (SOAPHeaderProcessor)headerProcessors.remove(index);
	}

	public java.util.List getSOAPHeaderProcessors() {
		return headerProcessors;
	}

	public void setOption(String name, Object value) {
		options.put(name, value);
	}

	public boolean setOptionDefault(String name, Object value) {
		// Sets only when no non-null value is stored and the new value is non-null; returns
		// whether it set anything.
		boolean val = ((options == null) || (options.get(name) == null)) && (value != null);
		if(val) {
			setOption(name, value);
		}
		return val;
	}

	public Object getOption(String name) {
		if(options == null) {
			return null;
		}
		return options.get(name);
	}


	public Map getOptions() {
		return options;
	}

	public void setOptions(Map options) {
		if(options != null) {
			this.options.putAll(options);
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	public List getUnderstoodHeaders() {
		return null;
	}
}
