/*
 * Tests two actions that read plain files over HTTP from the fixture server's files area: the Helm
 * chart repository and the web service. Each is built by name through SourceControlActionFactory
 * from URL, username and password properties. The Helm test covers connection checks and logged
 * inputs, and the web-service test adds file reads.
 */
package com.ca.cdd.source_control.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ca.cdd.source_control.exceptions.AuthenticationException;
import com.ca.cdd.source_control.exceptions.FileNotFoundException;
import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HelmAndWebServiceActionTest extends StandInFixture {

    private Map<String, String> helm() {
        return props("helmChartRepoUrl", url("files/charts"), "helmChartRepoUsername", "dev", "helmChartRepoPassword", "secret");
    }

    private Map<String, String> webService() {
        return props("webServiceApiUrl", url("files/ws"), "webServiceUsername", "dev", "webServicePassword", "secret");
    }

    @Test
    void helmTestConnectionReadsTheIndex() {
        // The Helm connection test reads the repository index. Pointed at the web-service folder
        // instead, it must raise ResourceNotFoundException. A bad password must raise
        // AuthenticationException each of three times without keeping its connection.
        SourceControlActionFactory.getSourceControlAction("Helm Chart Repository", helm()).testConnection();
        assertThrows(ResourceNotFoundException.class, () -> SourceControlActionFactory
                .getSourceControlAction("Helm Chart Repository", with(helm(), "helmChartRepoUrl", url("files/ws"))).testConnection());
        failsWithoutHoldingItsConnection(AuthenticationException.class, () -> SourceControlActionFactory
                .getSourceControlAction("Helm Chart Repository", with(helm(), "helmChartRepoPassword", "bad")).testConnection());
        assertEquals("Helm Chart Repo API URL: [" + url("files/charts") + "], Helm Chart Repo Username: [dev]",
                SourceControlActionFactory.getSourceControlAction("Helm Chart Repository", helm()).logInputFields(helm()));
    }

    @Test
    void webServiceConnectsAndReadsFiles() throws Exception {
        SourceControlAction action = SourceControlActionFactory.getSourceControlAction("Web Service", webService());
        action.testConnection();
        // Nested paths below the URL resolve. getFileObject takes its name from
        // openShiftTemplateSettingsFilename instead of filename, and it returns the same
        // Deployment text for the .yml name as getFile gives for .yaml.
        assertEquals("setting: on\n", getFile(action, webService(), "filename", "settings.yaml"));
        assertEquals("kind: Deployment\n", getFile(action, webService(), "filename", "sub/deploy.yaml"));
        Object fileObject = action.getFileObject(new ExternalTaskInputs(
                props("openShiftTemplateSettingsFilename", "sub/deploy.yml"), webService(), new HashMap<>()));
        assertEquals("kind: Deployment\n", read((InputStream) fileObject));
        assertThrows(FileNotFoundException.class, () -> getFile(action, webService(), "filename", "absent.yaml"));
        assertEquals("Web Service API URL: [" + url("files/ws") + "], Web Service Username: [dev]", action.logInputFields(webService()));
    }
}
