package com.valdanix.das.common;

/**
 * Kinds of business data; a message's tag holds the ordinal.
 */
public enum BusinessDataEnum {
    /**
     * A stored tag holds this ordinal, so adding constants in front of it would change existing
     * tags.
     */
    STAFF_GPS
}
