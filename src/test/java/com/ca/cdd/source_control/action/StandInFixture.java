/*
 * Base class for the action tests. Before each test it copies stubs/example/data into a fresh temp
 * folder and starts SourceControlStandIn on a free port over that copy with user dev and password
 * secret. It stops the server after the test. Subclasses build endpoint and task maps with props
 * and with, point them at url(...), and drive actions through getFile and commit, which call the
 * action the way the host does. The shared checks read back the data folder, per-repository commit
 * logs and the produced archives, so results are verified on disk.
 */
package com.ca.cdd.source_control.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ca.cdd.source_control.model.CommitParameters;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import standin.SourceControlStandIn;

/**
 * Starts the source-control stand-in in-process on a free port, over a copy of the example data,
 * and does the host's part as the example in stubs/ does.
 */
public abstract class StandInFixture {

    /**
     * Each test gets a new temp folder, so changes written by one test never reach the next.
     */
    @TempDir
    protected Path temp;
    protected Path data;
    protected SourceControlStandIn standIn;

    @BeforeEach
    void startStandIn() throws IOException {
        // Commits and addBranches write into data, so working on a copy keeps the example folder
        // unchanged.
        data = temp.resolve("data");
        FileUtils.copyDirectory(Paths.get("stubs/example/data").toFile(), data.toFile());
        // Port 0 lets the server choose a free port, which url reads back through port().
        standIn = SourceControlStandIn.start(0, data, "dev", "secret");
    }

    @AfterEach
    void stopStandIn() {
        standIn.stop();
    }

    protected String url(String service) {
        return "http://127.0.0.1:" + standIn.port() + "/" + service;
    }

    /**
     * Reads the arguments as key, value pairs, so it needs an even count. A repeated key keeps its
     * last value.
     */
    protected static Map<String, String> props(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Copies base before applying the overrides, so base stays unchanged. For example,
     * with(endpoint(), "githubBranch", "nope") changes only the branch.
     */
    protected static Map<String, String> with(Map<String, String> base, String... keysAndValues) {
        Map<String, String> map = new HashMap<>(base);
        map.putAll(props(keysAndValues));
        return map;
    }

    /**
     * Puts the context map under PluginServiceContextMap inside the plugin context passed to
     * DynamicValuesInput.
     */
    protected static DynamicValuesInput dynamicValues(Map<String, String> endpoint, Map<String, String> context) {
        Map<String, Object> pluginContext = new HashMap<>();
        pluginContext.put("PluginServiceContextMap", context);
        return new DynamicValuesInput(endpoint, pluginContext);
    }

    /**
     * Closes the stream even if reading fails, and decodes the bytes as UTF-8.
     */
    protected static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs one getFile with the task properties and an empty context, and returns the file text.
     */
    protected static String getFile(SourceControlAction action, Map<String, String> endpoint, String... task) throws IOException {
        return read(action.getFile(new ExternalTaskInputs(props(task), endpoint, new HashMap<>())));
    }

    /** As the host does: getFileObject for each file, then one commitChanges call. */
    protected static void commit(SourceControlAction action, Map<String, String> endpoint, Map<String, String> context,
                                 Map<String, String> task, String... pathsAndTexts) throws Exception {
        // LinkedHashMap keeps the files in argument order, so commitTwoFilesOnMain hands
        // commitChanges config/app.yml before values.yaml.
        Map<String, CommitParameters> updated = new LinkedHashMap<>();
        for (int i = 0; i < pathsAndTexts.length; i += 2) {
            // Each file gets its own inputs but shares the endpoint and context. Anything
            // getFileObject stores in the context, such as a GitLab project id, is then there for
            // commitChanges.
            ExternalTaskInputs inputs = new ExternalTaskInputs(with(task, "filename", pathsAndTexts[i]), endpoint, context);
            Object fileObject = action.getFileObject(inputs);
            // Streams are closed at once because only JSONObject results are passed on as file
            // data. Any other result gives null.
            if (fileObject instanceof InputStream) {
                ((InputStream) fileObject).close();
            }
            // The key is the requested path, while inputs may already hold the name the .yml retry
            // found.
            updated.put(pathsAndTexts[i], new CommitParameters(inputs,
                    fileObject instanceof JSONObject ? (JSONObject) fileObject : null, pathsAndTexts[i + 1]));
        }
        action.commitChanges(context, updated);
    }

    protected String onDisk(String relative) throws IOException {
        return Files.readString(data.resolve(relative));
    }

    /** Commits new texts of both files of dev/charts on main, and checks that both changed. */
    protected void commitTwoFilesOnMain(SourceControlAction action, Map<String, String> endpoint,
                                        Map<String, String> context) throws Exception {
        commit(action, endpoint, context, Map.of(), "config/app.yml", "name: new\n", "values.yaml", "replicas: 4\n");
        assertEquals("name: new\n", onDisk("dev/charts/main/config/app.yml"));
        assertEquals("replicas: 4\n", onDisk("dev/charts/main/values.yaml"));
    }

    /** Commits values.yaml read from the task's branch dev, and checks that it changed there alone. */
    protected void commitOnTheTaskBranch(SourceControlAction action, Map<String, String> endpoint) throws Exception {
        // Reading main's text before the commit lets the check prove that the dev commit left main
        // alone.
        String onMain = onDisk("dev/charts/main/values.yaml");
        // A fresh context keeps state from an earlier commit out of this one.
        commit(action, endpoint, new HashMap<>(), props("branch", "dev"), "values.yaml", "replicas: 5\n");
        assertEquals("replicas: 5\n", onDisk("dev/charts/dev/values.yaml"));
        assertEquals(onMain, onDisk("dev/charts/main/values.yaml"));
    }

    /** 101 more branches of dev/charts, b000 to b100: more than a page of any listing. */
    protected void addBranches() throws IOException {
        // %03d gives b000 to b100, and each new folder under dev/charts is one branch.
        for (int i = 0; i <= 100; i++) {
            Files.createDirectories(data.resolve(String.format("dev/charts/b%03d", i)));
        }
    }

    /**
     * The client keeps two connections to a host: a failed call that held on to its response would
     * leave the third one waiting for ever.
     */
    protected static void failsWithoutHoldingItsConnection(Class<? extends Throwable> expected, Executable call) {
        // Runs three calls under a 30 s limit. If a failed call kept its response, the two
        // connections would be used up and the third call would block until the timeout failed the
        // test.
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (int i = 0; i < 3; i++) {
                assertThrows(expected, call);
            }
        });
    }

    /**
     * Each repository's commits are read from <owner>/<repo>.commits in the data folder, one line
     * per commit, oldest first as the tests index them.
     */
    protected List<String> commitLog(String ownerAndRepo) throws IOException {
        return Files.readAllLines(data.resolve(ownerAndRepo + ".commits"));
    }

    protected static List<String> tarEntries(String archive) throws IOException {
        List<String> names = new ArrayList<>();
        // Archives are gzip-compressed tar files, and entry names are returned in archive order.
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(Files.newInputStream(Paths.get(archive))))) {
            for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }
}
