/*
 * Keeps one shared set of forwarding rules behind a static instance, with every access
 * synchronized on that instance. Adding and removing report whether the set actually changed and
 * log only then. Callers that need to walk the rules, such as the agent re-sending them, take a
 * detached copy, so the loop holds no lock and later changes do not affect it.
 */
package com.dalrolia.dmznode;

import java.util.HashSet;

import org.apache.log4j.Logger;

public class ActiveForwardingRules {
    
    private final static String CLASS_NAME = "ActiveForwardingRules";
    
    private final static Logger logger = Logger.getLogger("com.dalrolia.dmznode.ActiveForwardingRules");
    
    private static final ActiveForwardingRules instance = new ActiveForwardingRules();
    
    private HashSet<ForwardingRule> rules;
    
    public static synchronized ActiveForwardingRules getInstance() {
        return instance;
    }
    
    public ActiveForwardingRules() {
        rules = new HashSet<ForwardingRule>();
    }
    
    public synchronized HashSet<ForwardingRule> getRulesCopy() {
        // create a copy of the set that's detached from the original
        return new HashSet<ForwardingRule>(rules);
    }
    
    public synchronized boolean addRule(ForwardingRule rule) {
        // HashSet.add returns false for a rule already present by ForwardingRule's equality, so a
        // duplicate is neither stored nor logged.
        boolean added = rules.add(rule);
        if (added) {
            if (logger.isDebugEnabled()) {
                logger.debug("Added " + rule);
            }
        }
        return added;
    }
    
    public synchronized boolean removeRule(ForwardingRule rule) {
        // Returns false when no equal rule is held, and nothing is logged.
        boolean removed = rules.remove(rule);
        if (removed) {
            if (logger.isDebugEnabled()) {
                logger.debug("Removed " + rule);
            }
        }
        return removed;
    }
    
    @Override public String toString() {
        StringBuilder sb = new StringBuilder(CLASS_NAME);
        sb.append("; rules=").append(rules.size());
        return sb.toString();
    }
}
