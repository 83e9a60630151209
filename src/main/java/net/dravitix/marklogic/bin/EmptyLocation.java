/*
 * Shared Location that reports no position: -1 for character offset, line and column, and null for
 * both identifiers, for code that must supply a Location but has none.
 */
package net.dravitix.marklogic.bin;

import javax.xml.stream.Location;

/**
 * Singleton that will always return a location (with empty 
 * values).
 * 
 */
public final class EmptyLocation implements Location {
    
    private static EmptyLocation instance = new EmptyLocation();
    
    /**
     * Private, so getInstance is the way to obtain one.
     */
    private EmptyLocation() {}
    
    public static final Location getInstance() {
        if (instance != null) return instance;
        return instance = new EmptyLocation();
    }
    
    public final int getCharacterOffset() {return -1;}

    public final int getColumnNumber() {return -1;}
    
    public final int getLineNumber() {return -1;}
    
    public final String getPublicId() {return null;}
    
    public final String getSystemId() {return null;}
    
}
