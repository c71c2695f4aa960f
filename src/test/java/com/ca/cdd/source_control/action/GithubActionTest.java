/*
 * Tests the GitHub action and GithubUtils against the fixture's server under github, with basic
 * credentials for user dev on dev/charts, branch main. Connection checks must tell a missing
 * branch, a missing repository and a bad password apart. Listing, reading and archiving use the
 * endpoint branch unless the task names another. Committing through getFileObject and then
 * commitChanges must record its state in the context map, and a later GithubUtils call reads that
 * state back.
 */
package com.ca.cdd.source_control.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.source_control.exceptions.AuthenticationException;
import com.ca.cdd.source_control.exceptions.FileNotFoundException;
import com.ca.cdd.source_control.exceptions.ResourceNotFoundException;
import com.ca.cdd.source_control.utils.GithubUtils;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GithubActionTest extends StandInFixture {

    private Map<String, String> endpoint() {
        return props("githubUrl", url("github"), "githubUsername", "dev", "githubPassword", "secret",
                "githubOwner", "dev", "githubRepository", "charts", "githubBranch", "main");
    }

    private SourceControlAction action(Map<String, String> endpoint) {
        return SourceControlActionFactory.getSourceControlAction("GitHub", endpoint);
    }

    @Test
    void testConnectionChecksBranchRepositoryAndPassword() {
        // A missing branch fails with a plain RuntimeException, a missing repository with
        // ResourceNotFoundException and exactly this message, and a bad password with
        // AuthenticationException.
        action(endpoint()).testConnection();
        assertThrows(RuntimeException.class, () -> action(with(endpoint(), "githubBranch", "nope")).testConnection());
        ResourceNotFoundException noRepo = assertThrows(ResourceNotFoundException.class,
                () -> action(with(endpoint(), "githubRepository", "nope")).testConnection());
        assertEquals("repository nope was not found", noRepo.getMessage());
        assertThrows(AuthenticationException.class, () -> action(with(endpoint(), "githubPassword", "bad")).testConnection());
    }

    @Test
    void getBranchesFiltersIgnoringCaseAndCuts() {
        SourceControlAction action = action(endpoint());
        // A null filter with limit 0 returns every branch. E matches dev and feature-x only when
        // case is ignored, because main has no e.
        assertEquals(List.of("dev", "feature-x", "main"), action.getBranches(dynamicValues(endpoint(), Map.of()), null, 0));
        assertEquals(List.of("dev", "feature-x"), action.getBranches(dynamicValues(endpoint(), Map.of()), "E", 2));
    }

    @Test
    void branchesAreReadPageByPage() throws Exception {
        // Expects 104 branches: the 3 example branches plus 101 added. testConnection must still
        // find main, and a limit of 200 cuts nothing, so every page is read.
        addBranches();
        // main now comes after 101 other branches.
        action(endpoint()).testConnection();
        assertEquals(104, action(endpoint()).getBranches(dynamicValues(endpoint(), Map.of()), null, 200).size());
    }

    @Test
    void getFileReadsTheTaskBranchAndRetriesYml() throws Exception {
        SourceControlAction action = action(endpoint());
        // values.yaml comes from main by default and from dev when the task names it.
        // config/app.yaml exists only as app.yml, so the read must retry with .yml. A name found
        // under neither extension raises FileNotFoundException.
        assertEquals("replicas: 1\nimage: app:1.0\n", getFile(action, endpoint(), "filename", "values.yaml"));
        assertEquals("replicas: 2\n", getFile(action, endpoint(), "filename", "values.yaml", "branch", "dev"));
        assertEquals("name: app\n", getFile(action, endpoint(), "filename", "config/app.yaml"));
        assertThrows(FileNotFoundException.class, () -> getFile(action, endpoint(), "filename", "absent.yaml"));
    }

    @Test
    void commitChangesWritesEachFileAndRecordsTheLastCommit() throws Exception {
        Map<String, String> context = new HashMap<>();
        commitTwoFilesOnMain(action(endpoint()), endpoint(), context);

        List<String> log = commitLog("dev/charts");
        assertTrue(log.get(0).contains("skip pipeline"));
        assertTrue(log.get(1).contains(context.get("sha")) && !log.get(1).contains("skip pipeline"));
        assertEquals("Finish", context.get("GitHub"));
        assertEquals("0", context.get("PULL_COUNT"));
        assertEquals(context.get("sha"), GithubUtils.getLatestCommitOnBranch(
                new ExternalTaskInputs(new HashMap<>(), endpoint(), context)).get("sha"));
        commitOnTheTaskBranch(action(endpoint()), endpoint());
    }

    @Test
    void getRepoArchiveHoldsTheBranchFiles() throws Exception {
        // The archive path is always chart-repo.tar in the given folder, and its entries carry no
        // branch prefix. With a missing branch the call must fail three times in a row without
        // blocking.
        String archive = action(endpoint()).getRepoArchive(new HashMap<>(), temp, endpoint());
        assertEquals(temp.resolve("chart-repo.tar").toString(), archive);
        assertEquals(List.of("config/app.yml", "values.yaml"), tarEntries(archive));
        failsWithoutHoldingItsConnection(RuntimeException.class,
                () -> action(endpoint()).getRepoArchive(new HashMap<>(), temp, with(endpoint(), "githubBranch", "nope")));
    }

    @Test
    void permissionAndInputFields() throws Exception {
        // githubCheckWritePermission must report permission admin for user dev on dev/charts.
        assertEquals("admin", GithubUtils.githubCheckWritePermission(endpoint()).get("permission"));
        assertEquals("GitHub URL: [" + url("github") + "], GitHub Owner: [dev], GitHub Repo: [charts], GitHub Branch: [main]",
                action(endpoint()).logInputFields(endpoint()));
    }
}
