// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.exceptions;

/**
 * The core is not running (never started, or stopped).
 */
public class CoreMissingException extends Exception {

    private static final long serialVersionUID = 1L;

    public CoreMissingException() {
        super("The core is not running");
    }

    public CoreMissingException(String message) {
        super(message);
    }
}
