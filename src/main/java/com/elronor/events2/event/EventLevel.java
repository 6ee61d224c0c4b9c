package com.elronor.events2.event;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * These levels roughly correspond to perceived qualitative levels of
 * significance.
 *
 */
public class EventLevel implements Serializable {
    /**
     * The lowest level. Reserved for diagnostic events.
     */
    public static final EventLevel LOW = new EventLevel(1, "Low");
    /**
     * The second lowest level.
     */
    public static final EventLevel HIGH = new EventLevel(2, "High");
    /**
     * The second highest level. Intended for indications of a possible system error.
     */
    public static final EventLevel WARNING = new EventLevel(3, "Warning");
    /**
     * The highest level. Intended for possible system errors that are likely to
     * cause significant problems or indications of actual significant security
     * breaches.
     */
    public static final EventLevel ERROR = new EventLevel(4, "Error");
    /**
     * Contains all of the defined EventLevels.
     */
    public static final EventLevel[] ALL_EVENT_LEVELS = { LOW, HIGH, WARNING, ERROR };
    
    /**
     * A fixed set of four instances. Identity equality relies on every level being one of the
     * constants.
     */
    private int number;
    private String name;
    private static Map<Integer, EventLevel> numberMap;
    /**
     * These are filled from ALL_EVENT_LEVELS in the static block below. That block must stay after
     * the constant declarations, or the array would still be null when it runs.
     */
    private static Map<String, EventLevel> nameMap = new HashMap<String, EventLevel>();

    
    // initialize statics
    static {
        numberMap = new HashMap<Integer, EventLevel>();
        for (EventLevel level : ALL_EVENT_LEVELS) {
            nameMap.put(level.name, level);
            numberMap.put(level.number, level);
        }
    } // end static
    

    /**
     * Gets the EventLevel that corresponds to the specified number.
     * 
     * @param number the number of the EventLevel
     * @return the EventLevel that corresponds to the specified number, or
     *         <code>null</code> if there is no EventLevel that corresponds to
     *         the specified number
     */
    public static EventLevel getLevel(int number) {
        // Returns null for any number outside 1 to 4.
        return numberMap.get(number);
    }

    /**
     * Gets the EventLevel that corresponds to the specified name.
     * 
     * @param name the name of the EventLevel
     * @return the EventLevel that corresponds to the specified name, or
     *         <code>null</code> if there is no EventLevel that corresponds to
     *         the specified name
     */
    public static EventLevel getLevel(String name) {
        // The lookup is exact and case-sensitive: "Warning" matches, "WARNING" returns null.
        return nameMap.get(name);
    }
    
    private EventLevel(int number, String name) {
        this.number = number;
        this.name = name;
    }

    /**
     * Determines whether this EventLevel is at or above the specified level.
     * 
     * @param level the level to test
     * @return <code>true</code> if this EventLevel is at or above the
     *         specified EventLevel, <code>false</code> otherwise
     */
    public boolean isAtOrAbove(EventLevel level) {
        // For example, WARNING (3) is at or above HIGH (2), while LOW (1) is not. A null level
        // throws NullPointerException.
        return (this.number >= level.number);
    }

    /**
     * Identity equality is consistent with the inherited identity hashCode.
     */
    public boolean equals(Object obj) {
        return this == obj;
    }
    
    public String getName() {
        return name;
    }

    /**
     * Returns the number of this EventLevel.
     * 
     * @return the number of this EventLevel
     */
    public int getNumber() {
        return number;
    }
    
    @Override
    public String toString() {
        return "EventLevel(" + name + ")";
    }
    
    /**
     * Replaces a deserialized copy with the matching constant so identity equality still holds. An
     * unknown number resolves to null.
     */
    protected Object readResolve() throws ObjectStreamException {
        return getLevel(getNumber());
    }

}
