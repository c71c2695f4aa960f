/*
 * Tests the Bitbucket action in both its v1 and v2 forms against the fixture's server, using
 * repository dev/charts. The v2 endpoint is the v1 map with bitbucketApiVersion set to v2 and the
 * repository name lower-cased. The factory picks the implementation class from that version. The
 * tests cover connection failures, branch filtering, reading from the task or endpoint branch,
 * committing, archiving and the logged input fields.
 */
package com.ca.cdd.source_control.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.source_control.exceptions.AuthenticationException;
import com.ca.cdd.source_control.exceptions.FileNotFoundException;
import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BitBucketActionTest extends StandInFixture {

    /**
     * v1 names the repository Charts and v2 names it charts, yet both endpoints are expected to
     * reach the same dev/charts data.
     */
    private Map<String, String> v1() {
        return props("bitbucketUrl", url("bitbucket"), "bitbucketUsername", "dev", "bitbucketPassword", "secret",
                "bitbucketAccountName", "dev", "bitbucketRepoName", "Charts", "bitbucketBranch", "main");
    }

    private Map<String, String> v2() {
        return with(v1(), "bitbucketApiVersion", "v2", "bitbucketRepoName", "charts");
    }

    private SourceControlAction action(Map<String, String> endpoint) {
        return SourceControlActionFactory.getSourceControlAction("Bitbucket", endpoint);
    }

    @Test
    void testConnectionFailsOnPasswordAndRepository() {
        // Each check runs for both API versions. A bad password must raise
        // AuthenticationException, and an unknown repository must raise ResourceNotFoundException
        // with owner/repo in its message.
        for (Map<String, String> endpoint : List.of(v1(), v2())) {
            action(endpoint).testConnection();
            assertThrows(AuthenticationException.class, () -> action(with(endpoint, "bitbucketPassword", "bad")).testConnection());
            ResourceNotFoundException missing = assertThrows(ResourceNotFoundException.class,
                    () -> action(with(endpoint, "bitbucketRepoName", "nope")).testConnection());
            assertTrue(missing.getMessage().contains("dev/nope"));
        }
    }

    @Test
    void getBranchesFiltersAndCuts() {
        for (Map<String, String> endpoint : List.of(v1(), v2())) {
            SourceControlAction action = action(endpoint);
            // A null filter with limit 0 returns all three branches, sorted, so 0 means no cut.
            // The filter E keeps dev and feature-x only if matching ignores case, since main has
            // no e.
            assertEquals(List.of("dev", "feature-x", "main"), action.getBranches(dynamicValues(endpoint, Map.of()), null, 0));
            assertEquals(List.of("dev", "feature-x"), action.getBranches(dynamicValues(endpoint, Map.of()), "E", 2));
        }
    }

    @Test
    void v1GetFileTakesTheTaskBranch() throws Exception {
        // v1 reads the branch named in the task. Branch dev holds replicas: 2, while main holds
        // replicas: 1 plus an image line. A missing file raises FileNotFoundException.
        assertEquals("replicas: 2\n", getFile(action(v1()), v1(), "filename", "values.yaml", "branch", "dev"));
        assertThrows(FileNotFoundException.class, () -> getFile(action(v1()), v1(), "filename", "absent.yaml"));
    }

    @Test
    void v2GetFileAndFileObjectReadTheBranchHead() throws Exception {
        // Without a task branch, v2 reads main, the endpoint branch. With branch dev in the task
        // properties, getFileObject returns a stream of dev's copy instead.
        assertEquals("replicas: 1\nimage: app:1.0\n", getFile(action(v2()), v2(), "filename", "values.yaml"));
        Object fileObject = action(v2()).getFileObject(new ExternalTaskInputs(props("filename", "values.yaml",
                "branch", "dev"), v2(), new HashMap<>()));
        assertEquals("replicas: 2\n", read((InputStream) fileObject));
        assertThrows(FileNotFoundException.class, () -> getFile(action(v2()), v2(), "filename", "absent.yaml"));
    }

    @Test
    void v2CommitChangesWritesBothFiles() throws Exception {
        // commitOnTheTaskBranch runs after the main commit and takes main's new values.yaml as its
        // baseline.
        commitTwoFilesOnMain(action(v2()), v2(), new HashMap<>());
        commitOnTheTaskBranch(action(v2()), v2());
    }

    @Test
    void v2RepoArchiveAndInputFields() throws Exception {
        // The archive is written under temp and must hold main's two files as tar entries, in this
        // order, with no branch folder prefix.
        String archive = action(v2()).getRepoArchive(new HashMap<>(), temp, v2());
        assertEquals(List.of("config/app.yml", "values.yaml"), tarEntries(archive));
        assertEquals("Bitbucket URL: [" + url("bitbucket") + "], Bitbucket Repo: [charts], Bitbucket Branch: [main]",
                action(v2()).logInputFields(v2()));
    }
}
