// STAND-IN for the release-automation server that loads this plug-in (see README: stubs/).
package standin;

import com.ca.cdd.source_control.action.SourceControlAction;
import com.ca.cdd.source_control.action.SourceControlActionFactory;
import com.ca.cdd.source_control.action.impl.TFSAction;
import com.ca.cdd.source_control.model.CommitParameters;
import com.ca.cdd.source_control.utils.GithubUtils;
import com.ca.cdd.source_control.utils.TFSUtils;
import com.ca.rp.plugins.dto.model.DynamicValuesInput;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;
import com.ca.rp.plugins.dto.model.externalFileSource.ExternalFileSourcePullInput;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.simple.JSONObject;

/**
 * STAND-IN for the release-automation server that loads this plug-in: the shortest host that picks
 * a backend through SourceControlActionFactory, builds the DTOs and calls one operation.
 *
 * Usage: HostExample SOURCE_CONTROL ENDPOINT.properties OPERATION [operand ...] [name=value ...]
 * The name=value pairs are the task properties; they also serve as the execution context (progress
 * log), the TFS plug-in service context and the file-source properties.
 */
public class HostExample {

    public static void main(String[] args) {
        System.setProperty("aws.java.v1.disableDeprecationAnnouncement", "true");
        try {
            run(args);
        } catch (Exception e) {
            System.err.println("FAILED: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void run(String[] args) throws Exception {
        if (args.length < 3) {
            throw new IllegalArgumentException("Usage: HostExample SOURCE_CONTROL ENDPOINT.properties OPERATION [operand ...] [name=value ...]");
        }
        Map<String, String> endpoint = new HashMap<>();
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        properties.stringPropertyNames().forEach(name -> endpoint.put(name, properties.getProperty(name)));

        Map<String, String> taskProperties = new HashMap<>();
        List<String> operands = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                taskProperties.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                operands.add(args[i]);
            }
        }
        Map<String, String> executionContext = new HashMap<>(taskProperties);
        Map<String, Object> pluginContext = new HashMap<>();
        pluginContext.put("PluginServiceContextMap", taskProperties);
        DynamicValuesInput dynamicValues = new DynamicValuesInput(endpoint, pluginContext);
        ExternalFileSourcePullInput fileSource = new ExternalFileSourcePullInput(endpoint, taskProperties, taskProperties.get("branch"));
        String filter = operands.size() > 0 ? operands.get(0) : null;
        int max = operands.size() > 1 && operands.get(1).matches("\\d+") ? Integer.parseInt(operands.get(1)) : 0;

        SourceControlAction action = SourceControlActionFactory.getSourceControlAction(args[0], endpoint);
        switch (args[2]) {
            case "testConnection":
                action.testConnection();
                System.out.println("Connection OK");
                break;
            case "getBranches":
                action.getBranches(dynamicValues, filter, max).forEach(System.out::println);
                break;
            case "getRepos":
                ((TFSAction) action).getRepos(dynamicValues, filter, max).forEach(System.out::println);
                break;
            case "getProjects":
                ((TFSAction) action).getProjects(dynamicValues, filter, max).forEach(System.out::println);
                break;
            case "getTFVCBranches":
                TFSUtils.getTFVCBranches(fileSource).forEach(System.out::println);
                break;
            case "getFileSourceFile":
                System.out.println(((TFSAction) action).getFileSourceFile(fileSource, operands.get(0)));
                break;
            case "getFile":
                System.out.print(read(action.getFile(new ExternalTaskInputs(taskProperties, endpoint, executionContext))));
                break;
            case "getFileObject":
                System.out.println(describe(action.getFileObject(new ExternalTaskInputs(taskProperties, endpoint, executionContext))));
                System.out.println("filename=" + taskProperties.get("filename"));
                break;
            case "commitChanges":
                commitChanges(action, endpoint, taskProperties, executionContext, operands);
                System.out.println(executionContext);
                break;
            case "getRepoArchive":
                System.out.println(action.getRepoArchive(executionContext, Paths.get(operands.get(0)), endpoint));
                break;
            case "logInputFields":
                System.out.println(action.logInputFields(endpoint));
                break;
            case "latestCommit":
                System.out.println(GithubUtils.getLatestCommitOnBranch(new ExternalTaskInputs(taskProperties, endpoint, executionContext)));
                break;
            case "writePermission":
                System.out.println(GithubUtils.githubCheckWritePermission(endpoint));
                break;
            default:
                throw new IllegalArgumentException("Unknown operation: [" + args[2] + "]");
        }
    }

    /** Each pair of operands is a repository path and a local file holding its new text. */
    private static void commitChanges(SourceControlAction action, Map<String, String> endpoint, Map<String, String> taskProperties,
                                      Map<String, String> executionContext, List<String> operands) throws Exception {
        Map<String, CommitParameters> updated = new LinkedHashMap<>();
        for (int i = 0; i + 1 < operands.size(); i += 2) {
            Map<String, String> fileTask = new HashMap<>(taskProperties);
            fileTask.put("filename", operands.get(i));
            ExternalTaskInputs inputs = new ExternalTaskInputs(fileTask, endpoint, executionContext);
            Object fileObject = action.getFileObject(inputs);
            if (fileObject instanceof InputStream) {
                ((InputStream) fileObject).close();
            }
            String newText = Files.readString(Paths.get(operands.get(i + 1)));
            updated.put(operands.get(i), new CommitParameters(inputs,
                    fileObject instanceof JSONObject ? (JSONObject) fileObject : null, newText));
        }
        action.commitChanges(executionContext, updated);
    }

    private static String describe(Object fileObject) throws Exception {
        if (fileObject instanceof InputStream) {
            return read((InputStream) fileObject);
        }
        return fileObject instanceof JSONObject ? ((JSONObject) fileObject).toJSONString() : String.valueOf(fileObject);
    }

    private static String read(InputStream stream) throws Exception {
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
