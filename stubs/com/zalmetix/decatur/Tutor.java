// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur;

/**
 * The tutor console the student is connected to.
 */
public class Tutor {

    private volatile String mName;

    Tutor(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    void setName(String name) {
        mName = name;
    }
}
