package com.ca.cdd.source_control.model;

/**
 * The committer sent with a GitHub file update.
 */
public class Committer {

    private String name;

    public Committer(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
