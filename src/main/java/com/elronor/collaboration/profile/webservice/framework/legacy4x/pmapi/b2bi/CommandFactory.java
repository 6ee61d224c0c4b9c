/*
 * Maps each request's command attribute to a Command implementation class and builds a new
 * instance for each request. init reads the mapping from the Command children of a Commands
 * configuration element. getCommand looks up the command name, loads the class by name and creates
 * it through reflection. init must run first, and it can run again later to swap in a new mapping.
 */
package com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi;

import com.dalrolia.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

/**
 * Factory class for producing Command objects.
 */
public class CommandFactory {
	/**
	 * Maps command names to fully qualified class names. init builds a new map and assigns it in
	 * one step instead of changing this one, so the volatile write gives getCommand a complete map
	 * even though getCommand reads it without locking.
	 */
	private static volatile HashMap<String, String> commands; 
	
	private CommandFactory() {		
	}

	/**
	 * With no Commands element the mapping becomes empty, so every later getCommand call fails
	 * with CommandException.
	 */
	public static synchronized void init(Element root){
		HashMap<String, String> newCommands = new HashMap<String, String>();
		Element commandsElement = root.element("Commands");
		if (commandsElement == null) {
			CommandFactory.commands = newCommands;
			return;
		}
		Iterator it = commandsElement.elementIterator("Command");
		while (it.hasNext()) {
			Element elem = (Element)it.next();
			String name = elem.attributeValue("name");
			String className = elem.attributeValue("class");
			// Entries missing either attribute are skipped. If a name repeats, the last class
			// listed wins, because put overwrites the earlier entry.
			if (!StringUtil.isNullEmptyOrBlank(name) && !StringUtil.isNullEmptyOrBlank(className)) {
				newCommands.put(name, className);
			}
		}
		CommandFactory.commands = newCommands;
	}
	
	public static Command getCommand(Element request) throws CommandException
	{
		String command = getCommandString(request);

		if (command == null){
            throw new CommandException("Command name is null. "
                    + "Can not create command class instance.");
		}
		
		String className = commands.get(command);
		
		if (className == null){
            throw new CommandException("Class matching command name can not be found. "
                    + "Can not create command class instance for command: " + command);
		}

        try {
            // Each call creates a new instance through the no-argument constructor. A class that
            // is not a Command fails the cast with ClassCastException, which is not wrapped in
            // CommandException.
            Class clazz = Class.forName(className);
            return (Command) clazz.newInstance();
        } catch(ClassNotFoundException ce) {
            throw new CommandException("ClassNotFoundException creating command class instance: "
                    + className, ce);
        } catch(InstantiationException ie) {
            throw new CommandException("InstantiationException creating command class instance: "
                    + className, ie);
        } catch(IllegalAccessException ae) {
            throw new CommandException("IllegalAccessException creating command class instance: "
                    + className, ae);
        }
	}

    /**
     * Throws instead of returning null or blank, so a request without a usable command attribute
     * fails here.
     */
    private static String getCommandString(Element request) throws CommandException
    {
	    String command = request.attributeValue("command");
	    if (StringUtil.isNullEmptyOrBlank(command)) {
	        throw new CommandException("command not specified in request");
	    }

        return command;
    }
}
