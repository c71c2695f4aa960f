/*
 * Tests the GitLab action against the fixture's server under gitlab/api. The default endpoint uses
 * a personal access token, and one test switches to an OAuth2 token. Before reading, listing
 * branches or committing, the action must find the project from owner and repository.
 * getFileObject puts the project id it found into the context map it is given. The tests cover
 * connection errors, branch listing across many branches, file lookup with the .yml retry, commit
 * messages, the archive and the logged input fields.
 */
package com.ca.cdd.source_control.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class GitLabActionTest extends StandInFixture {

    /**
     * authenticationMethod selects which token property the action reads. Here personalAccessToken
     * carries the password the fixture's server was started with.
     */
    private Map<String, String> endpoint() {
        return props("gitLabUrl", url("gitlab/api"), "authenticationMethod", "Personal Access Token",
                "personalAccessToken", "secret", "gitlabOwner", "dev", "gitlabRepository", "charts", "gitlabBranch", "main");
    }

    private SourceControlAction action(Map<String, String> endpoint) {
        return SourceControlActionFactory.getSourceControlAction("GitLab", endpoint);
    }

    @Test
    void testConnectionWithEitherTokenAndItsFailures() {
        action(endpoint()).testConnection();
        Map<String, String> oauth = with(endpoint(), "authenticationMethod", "OAuth2 Token", "oauth2Token", "secret");
        action(oauth).testConnection();

        RuntimeException badToken = assertThrows(RuntimeException.class,
                () -> action(with(endpoint(), "personalAccessToken", "bad")).testConnection());
        // A bad token must fail with UNAUTHORIZED in the message. The same call is then repeated
        // three times to check that each failure releases its connection.
        assertTrue(badToken.getMessage().contains("UNAUTHORIZED"));
        failsWithoutHoldingItsConnection(RuntimeException.class,
                () -> action(with(endpoint(), "personalAccessToken", "bad")).testConnection());
        // testConnection must reject owner other by name, even though getFile with that owner
        // succeeds further down.
        RuntimeException wrongOwner = assertThrows(RuntimeException.class,
                () -> action(with(endpoint(), "gitlabOwner", "other")).testConnection());
        assertTrue(wrongOwner.getMessage().contains("Incorrect owner name [other]"));
        // Both fail before any request: the stand-in would accept the token.
        assertThrows(RuntimeException.class, () -> action(with(endpoint(), "gitLabUrl", "")).testConnection());
        assertThrows(RuntimeException.class, () -> action(with(endpoint(), "gitLabUrl", "ftp:/nowhere")).testConnection());
    }

    @Test
    void getBranchesOfTheProjectFiltersAndCuts() throws Exception {
        SourceControlAction action = action(endpoint());
        // An empty filter with limit 0 returns all three branches. FEAT matches only feature-x, so
        // matching ignores case. After addBranches adds more than a page of branches, main must
        // still be found, so the listing reads beyond the first page.
        assertEquals(List.of("dev", "feature-x", "main"), action.getBranches(dynamicValues(endpoint(), Map.of()), "", 0));
        assertEquals(List.of("feature-x"), action.getBranches(dynamicValues(endpoint(), Map.of()), "FEAT", 5));
        addBranches();
        assertEquals(List.of("main"), action.getBranches(dynamicValues(endpoint(), Map.of()), "MAIN", 5));
    }

    @Test
    void getFileAndFileObjectFindTheOwnersProject() throws Exception {
        SourceControlAction action = action(endpoint());
        // The same repository name under owner other resolves to a different project, whose
        // values.yaml holds owner: other.
        assertEquals("replicas: 1\nimage: app:1.0\n", getFile(action, endpoint(), "filename", "values.yaml"));
        assertEquals("owner: other\n", getFile(action, with(endpoint(), "gitlabOwner", "other"), "filename", "values.yaml"));

        Map<String, String> context = new HashMap<>();
        // The task asks for config/app.yaml. The returned JSONObject must have file_path
        // config/app.yml, the task properties must be rewritten to that name, and projectId must
        // appear in the context map.
        ExternalTaskInputs inputs = new ExternalTaskInputs(props("filename", "config/app.yaml"), endpoint(), context);
        JSONObject file = (JSONObject) action.getFileObject(inputs);
        assertEquals("config/app.yml", inputs.getTaskProperties().get("filename"));
        assertEquals("config/app.yml", file.get("file_path"));
        assertNotNull(context.get("projectId"));
        assertThrows(RuntimeException.class, () -> getFile(action, endpoint(), "filename", "absent.yaml"));
    }

    @Test
    void unknownProjectFails() {
        // An unknown repository fails at project lookup, with Project id NOT found in the message.
        RuntimeException missing = assertThrows(RuntimeException.class,
                () -> getFile(action(endpoint()), with(endpoint(), "gitlabRepository", "nope"), "filename", "values.yaml"));
        assertTrue(missing.getMessage().contains("Project id NOT found"));
    }

    @Test
    void commitChangesWritesBothFilesOnTheBranch() throws Exception {
        Map<String, String> context = new HashMap<>();
        commitTwoFilesOnMain(action(endpoint()), endpoint(), context);

        List<String> log = commitLog("dev/charts");
        assertTrue(log.get(0).contains("skip pipeline"));
        assertTrue(log.get(1).contains("committed by Helm Source Control plugin"));
        commitOnTheTaskBranch(action(endpoint()), endpoint());
    }

    @Test
    void getRepoArchiveAndInputFields() throws Exception {
        // The archive holds the two files of main without a branch prefix. logInputFields lists
        // URL, owner, repository and branch in this exact format.
        String archive = action(endpoint()).getRepoArchive(new HashMap<>(), temp, endpoint());
        assertEquals(List.of("config/app.yml", "values.yaml"), tarEntries(archive));
        assertEquals("GitLab URL: [" + url("gitlab/api") + "], GitLab Owner: [dev], GitLab Repo: [charts], GitLab Branch: [main]",
                action(endpoint()).logInputFields(endpoint()));
    }
}
