// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.exceptions;

/**
 * No view of a shown screen exists (yet, or any more).
 */
public class CoreViewMissingException extends Exception {

    private static final long serialVersionUID = 1L;

    public CoreViewMissingException() {
        super("There is no core view");
    }
}
