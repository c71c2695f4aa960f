/*
 * Checks TFSAction, obtained from SourceControlActionFactory under the key TFS, for listing
 * projects, repositories and branches, for reading file-source files, and for its refusals. pat()
 * and ntlm() build one endpoint map per accepted authentication type. Each call passes the same
 * map both to the factory and inside its DynamicValuesInput or ExternalFileSourcePullInput. The
 * expected lists and file texts are fixed values that depend on the content served through the
 * inherited fixture, and one test first adds a file under its data folder. File results come back
 * Base64-encoded, so decode turns them into text before they are checked.
 */
package com.ca.cdd.source_control.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ca.cdd.source_control.action.impl.TFSAction;
import com.ca.cdd.source_control.exceptions.FileNotFoundException;
import com.ca.cdd.source_control.utils.TFSUtils;
import com.ca.rp.plugins.dto.model.externalFileSource.ExternalFileSourcePullInput;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TFSActionTest extends StandInFixture {

    /**
     * Personal-access-token endpoint; authenticationFailures swaps personal_access_token for a
     * wrong value to force a refusal.
     */
    private Map<String, String> pat() {
        return props("url", url("tfs"), "collection", "DefaultCollection", "tfs_version", "TFS 2018 RTW",
                "authentication_type", "Personal Access Token", "username", "dev", "personal_access_token", "secret");
    }

    /**
     * NTLM endpoint, with its credentials under the ntlm_ keys plus a domain, and a different TFS
     * version from pat().
     */
    private Map<String, String> ntlm() {
        return props("url", url("tfs"), "collection", "DefaultCollection", "tfs_version", "TFS 2015 Update 4",
                "authentication_type", "NTLM", "ntlm_username", "dev", "ntlm_password", "secret", "ntlm_domain", "CORP");
    }

    /**
     * The cast is needed because getProjects, getRepos and getFileSourceFile are called on the
     * result; any other class from the factory fails here with ClassCastException.
     */
    private TFSAction action(Map<String, String> endpoint) {
        return (TFSAction) SourceControlActionFactory.getSourceControlAction("TFS", endpoint);
    }

    @Test
    void getProjectsWithBothAuthenticationTypes() {
        // A null filter with a maximum of 0 must give all four projects, and in exactly this
        // order.
        assertEquals(List.of("charts", "dev", "other", "ws"), action(pat()).getProjects(dynamicValues(pat(), Map.of()), null, 0));
        // Filter O still yields other, whose only o is lowercase, so this assertion requires the
        // filter to match regardless of case.
        assertEquals(List.of("other"), action(ntlm()).getProjects(dynamicValues(ntlm(), Map.of()), "O", 1));
    }

    @Test
    void authenticationFailures() {
        // Each login type is tried with a wrong secret, and each must raise a RuntimeException
        // whose message contains Unauthorised.
        for (Map<String, String> endpoint : List.of(with(pat(), "personal_access_token", "bad"), with(ntlm(), "ntlm_password", "bad"))) {
            RuntimeException refused = assertThrows(RuntimeException.class,
                    () -> action(endpoint).getProjects(dynamicValues(endpoint, Map.of()), null, 0));
            assertTrue(refused.getMessage().contains("Unauthorised"));
        }
        // Kerberos is neither of the two types used above, so it must be refused with its own
        // message.
        Map<String, String> kerberos = with(pat(), "authentication_type", "Kerberos");
        RuntimeException invalid = assertThrows(RuntimeException.class,
                () -> action(kerberos).getProjects(dynamicValues(kerberos, Map.of()), null, 0));
        assertTrue(invalid.getMessage().contains("Authentication type is not valid"));
    }

    @Test
    void getReposAndBranchesOfGitAndTfvc() {
        // Repositories are listed for the project named by git_project in the dynamic values.
        assertEquals(List.of("charts"), action(pat()).getRepos(dynamicValues(pat(), Map.of("git_project", "dev")), null, 0));
        // Branch names keep the refs/heads/ prefix; filter E with a maximum of 2 keeps the two
        // names containing an e, again regardless of case.
        assertEquals(List.of("refs/heads/dev", "refs/heads/feature-x"), action(pat()).getBranches(
                dynamicValues(pat(), Map.of("git_project", "dev", "repository", "charts")), "E", 2));
        // With scm_type TFVC, branches come from tfvc_project as $/ paths, with the project root
        // $/dev expected after the branch.
        assertEquals(List.of("$/dev/charts", "$/dev"), action(pat()).getBranches(
                dynamicValues(pat(), Map.of("scm_type", "TFVC", "tfvc_project", "dev")), null, 0));
    }

    @Test
    void getFileSourceFileFromGitAndTfvc() throws Exception {
        Map<String, String> git = Map.of("git_project", "dev", "repository", "charts");
        // With no git_branch in the file-source map, the input's branch refs/heads/dev is used.
        // The decoded result is JSON whose content field holds the file text with its newline
        // escaped.
        String byInputBranch = action(pat()).getFileSourceFile(new ExternalFileSourcePullInput(pat(), git, "refs/heads/dev"), "values.yaml");
        assertTrue(decode(byInputBranch).contains("\"content\":\"replicas: 2\\n\""));
        // A git_branch of main in the file-source map is preferred over the input's
        // refs/heads/dev, so main's text, replicas: 1, is expected.
        String byGitBranch = action(pat()).getFileSourceFile(new ExternalFileSourcePullInput(pat(),
                with(git, "git_branch", "main"), "refs/heads/dev"), "values.yaml");
        assertTrue(decode(byGitBranch).contains("replicas: 1"));
        // The branch feature/x is laid out as nested folders under data, so the read must keep the
        // whole name after refs/heads/ rather than stop at its first slash.
        Files.createDirectories(data.resolve("dev/charts/feature/x"));
        Files.writeString(data.resolve("dev/charts/feature/x/values.yaml"), "replicas: 7\n");
        String slashedBranch = action(pat()).getFileSourceFile(new ExternalFileSourcePullInput(pat(), git, "refs/heads/feature/x"), "values.yaml");
        assertTrue(decode(slashedBranch).contains("replicas: 7"));
        // For TFVC the file name is the full $/ path, which already names the branch folder
        // feature-x, so the input branch is null.
        String tfvc = action(ntlm()).getFileSourceFile(new ExternalFileSourcePullInput(ntlm(),
                Map.of("scm_type", "TFVC", "tfvc_project", "dev"), null), "$/dev/charts/feature-x/values.yaml");
        assertTrue(decode(tfvc).contains("replicas: 3"));
        // A file that the branch does not hold must end in the plug-in's own
        // FileNotFoundException, not the java.io one.
        assertThrows(FileNotFoundException.class, () -> action(pat()).getFileSourceFile(
                new ExternalFileSourcePullInput(pat(), git, "main"), "absent.yaml"));
    }

    @Test
    void tfvcBranchesAndInputFields() throws Exception {
        // Gives the same list as getBranches with scm_type TFVC, reading tfvc_project from the
        // file-source properties.
        assertEquals(List.of("$/dev/charts", "$/dev"), TFSUtils.getTFVCBranches(
                new ExternalFileSourcePullInput(pat(), Map.of("tfvc_project", "dev"), null)));
        // Only the URL and the collection are shown, each in brackets; none of the credentials in
        // pat() appear.
        assertEquals("TFS URL: [" + url("tfs") + "], Collection: [DefaultCollection]", action(pat()).logInputFields(pat()));
    }

    /**
     * Standard Base64, not URL-safe or MIME, decoded to UTF-8 text; a malformed string makes the
     * decoder throw IllegalArgumentException.
     */
    private static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
