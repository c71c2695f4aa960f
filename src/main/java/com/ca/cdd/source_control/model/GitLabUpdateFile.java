/*
 * Holds the JSON body of a GitLab repository-files update: the target branch, the new content with
 * its encoding, and the commit message. Jackson writes message under the key commit_message
 * because of the JsonProperty annotation, while the other fields keep their own names.
 */
package com.ca.cdd.source_control.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Body of a GitLab repository files API update. GitLab reads the message as commit_message.
 */
public class GitLabUpdateFile {

    private String branch;
    private String content;
    private String encoding;
    @JsonProperty("commit_message")
    private String message;

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
