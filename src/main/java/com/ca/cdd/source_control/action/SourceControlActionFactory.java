/*
 * Picks the source-control backend for a display name by exact, case-sensitive string match and
 * passes the endpoint properties to the chosen implementation's constructor. A null name falls
 * back to GitHub, and Bitbucket is split further by API version.
 */
package com.ca.cdd.source_control.action;

import com.ca.cdd.source_control.action.impl.AWSS3Action;
import com.ca.cdd.source_control.action.impl.BitBucketV1Action;
import com.ca.cdd.source_control.action.impl.BitBucketV2Action;
import com.ca.cdd.source_control.action.impl.GitLabAction;
import com.ca.cdd.source_control.action.impl.GithubAction;
import com.ca.cdd.source_control.action.impl.HelmChartRepoAction;
import com.ca.cdd.source_control.action.impl.TFSAction;
import com.ca.cdd.source_control.action.impl.WebServiceAction;
import com.ca.cdd.source_control.exceptions.SourceControlPluginException;

import java.util.Map;

public class SourceControlActionFactory {
    public static SourceControlAction getSourceControlAction(String sourceControl, Map<String, String> endpointProperties) {
        // Null is treated as GitHub, but a differently cased name such as "github" does not match
        // and ends in the exception below.
        if (sourceControl == null || sourceControl.equals("GitHub")) {
            return new GithubAction(endpointProperties);
        } else if (sourceControl.equals("GitLab")) {
            return new GitLabAction(endpointProperties);
        } else if (sourceControl.equals("Bitbucket")) {
            return getBitbucketAction(endpointProperties);
        } else if (sourceControl.equals("Helm Chart Repository")) {
            return new HelmChartRepoAction(endpointProperties);
        } else if (sourceControl.equals("AWS S3")) {
            return new AWSS3Action(endpointProperties);
        } else if (sourceControl.equals("Web Service")) {
            return new WebServiceAction(endpointProperties);
        } else if (sourceControl.equals("TFS")) {
            return new TFSAction(endpointProperties);
        }

        // Reached for any unrecognised name, including an empty string.
        throw new SourceControlPluginException("Invalid source control: [" + sourceControl + "]");
    }

    private static SourceControlAction getBitbucketAction(Map<String, String> endpointProperties) {
        String apiVersion = endpointProperties.get("bitbucketApiVersion");
        // Only the exact value "v2" selects the v2 action; a missing key, "V2" or "v1" all give
        // v1.
        return ("v2".equals(apiVersion)) ? new BitBucketV2Action(endpointProperties) : new BitBucketV1Action(endpointProperties);
    }
}
