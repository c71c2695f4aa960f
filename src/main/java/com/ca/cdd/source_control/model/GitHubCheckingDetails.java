package com.ca.cdd.source_control.model;

/**
 * Body of a GitHub contents API update: the commit message, the base64 content, the sha of the
 * file being replaced, the branch and the committer.
 */
public class GitHubCheckingDetails {

    private String message;
    private String content;
    private String sha;
    private String branch;
    private Committer commit;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public Committer getCommit() {
        return commit;
    }

    public void setCommit(Committer commit) {
        this.commit = commit;
    }
}
