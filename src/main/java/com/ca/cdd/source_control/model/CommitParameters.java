/*
 * Mutable holder that groups the task inputs, a JSON response object and a settings-file string
 * for one file update. WebServiceAction.commitChanges receives a map of these keyed by string. No
 * field is checked for null, and each setter lets a field be replaced after construction, so
 * whoever holds an instance can change what a later commit sees.
 */
package com.ca.cdd.source_control.model;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import org.json.simple.JSONObject;

public class CommitParameters {

  private ExternalTaskInputs manipulateTaskInputs;
  private JSONObject gitResponse;
  private String updateHelmChartSettingsFile;

  public CommitParameters(ExternalTaskInputs manipulateTaskInputs, JSONObject gitResponse,
      String updateHelmChartSettingsFile) {
    this.manipulateTaskInputs = manipulateTaskInputs;
    this.gitResponse = gitResponse;
    this.updateHelmChartSettingsFile = updateHelmChartSettingsFile;
  }

  public ExternalTaskInputs getManipulateTaskInputs() {
    return manipulateTaskInputs;
  }

  public void setManipulateTaskInputs(ExternalTaskInputs manipulateTaskInputs) {
    this.manipulateTaskInputs = manipulateTaskInputs;
  }

  public JSONObject getGitResponse() {
    return gitResponse;
  }

  public void setGitResponse(JSONObject gitResponse) {
    this.gitResponse = gitResponse;
  }

  public String getUpdateHelmChartSettingsFile() {
    return updateHelmChartSettingsFile;
  }

  public void setUpdateHelmChartSettingsFile(String updateHelmChartSettingsFile) {
    this.updateHelmChartSettingsFile = updateHelmChartSettingsFile;
  }
}
