package com.ca.cdd.source_control.model;

/**
 * A TFS project, Git repository, ref or TFVC branch, by name and path.
 */
public class TFSGitNamedIdentifiable {

    private String name;
    private String path;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
