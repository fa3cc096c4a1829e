// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur;

import com.zalmetix.decatur.exceptions.CoreMissingException;

/**
 * The handle to the core: its log and its configuration store (values by section and name).
 */
public interface CoreInterfaceable {

    void flushLogging() throws CoreMissingException;

    void setConfigBool(String section, String name, boolean value);

    void setConfigInt(String section, String name, int value);

    void setConfigString(String section, String name, String value);

    /**
     * Any value, read as text; defaultValue when none is set under that name.
     */
    String getConfigString(String section, String name, String defaultValue);
}
