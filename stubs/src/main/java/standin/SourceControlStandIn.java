// STAND-IN for the GitHub, GitLab, Bitbucket and TFS APIs and a plain file server (see README: stubs/).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * STAND-IN, not the real services. One small HTTP server on 127.0.0.1 that answers the calls this
 * plug-in makes to GitHub (/github), GitLab (/gitlab/api), Bitbucket (/bitbucket), TFS (/tfs) and a
 * plain file server (/files, for the Helm chart repository and the Web Service backends).
 *
 * Every answer is worked out from a data folder at request time: a repository is
 * {@code <data>/<owner>/<repo>/}, each branch a folder in it, files below that. A branch's head is a
 * hash of its files' paths and bytes; a file's sha is git's blob sha1. Commits are logged in
 * {@code <data>/<owner>/<repo>.commits}, one line each: branch, head after the commit, message.
 * One account (user and password) is accepted; the password is also the GitLab token and the TFS
 * personal access token.
 *
 * Start: {@code java ... standin.SourceControlStandIn PORT DATA_DIR USER PASSWORD}
 */
public class SourceControlStandIn {

    private final HttpServer server;
    private final Path data;
    private final String user;
    private final String password;

    private SourceControlStandIn(int port, Path data, String user, String password) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        this.user = user;
        this.password = password;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public static SourceControlStandIn start(int port, Path data, String user, String password) throws IOException {
        return new SourceControlStandIn(port, data, user, password);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("Usage: SourceControlStandIn PORT DATA_DIR USER PASSWORD");
            System.exit(2);
        }
        SourceControlStandIn standIn = start(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
        System.out.println("Source-control stand-in on http://127.0.0.1:" + standIn.port() + " serving " + standIn.data);
    }

    // ------------------------------------------------------------------ request plumbing

    /** One answer: status, body and content type, plus extra headers. */
    private static class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** The parts of one request that the routes read. */
    private static class Request {
        String method;
        List<String> segments;
        Map<String, String> query;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;

        String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            // Doubled slashes are read as one; segments are decoded after splitting, so an
            // encoded %2F inside a file path joins the path again below.
            String rawPath = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
            request.segments = new ArrayList<>();
            for (String segment : rawPath.split("/")) {
                if (!segment.isEmpty()) {
                    request.segments.add(decode(segment));
                }
            }
            request.query = parseQuery(exchange.getRequestURI().getRawQuery());
            exchange.getRequestHeaders().forEach((k, v) -> request.headers.put(k.toLowerCase(), v.get(0)));
            request.body = exchange.getRequestBody().readAllBytes();
            reply = route(request);
        } catch (Exception e) {
            reply = json(500, map("message", String.valueOf(e)));
        }
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.getResponseHeaders().add("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Request request) throws Exception {
        if (request.segments.isEmpty()) {
            return json(404, map("message", "Not Found"));
        }
        String service = request.segments.get(0);
        List<String> rest = request.segments.subList(1, request.segments.size());
        switch (service) {
            case "github":
                return isBasicAccount(request, false) ? github(request, rest) : json(401, map("message", "Bad credentials"));
            case "gitlab":
                if (!token(request)) {
                    return json(401, map("message", "401 Unauthorized"));
                }
                // The segment after gitlab is dropped, and gitlab never checks the next one, so
                // any API version segment is accepted, where GitLab answers unknown versions with
                // 404.
                return gitlab(request, rest.subList(Math.min(1, rest.size()), rest.size()));
            case "bitbucket":
                return isBasicAccount(request, false) ? bitbucket(request, rest) : json(401, map("error", map("message", "Unauthorized")));
            case "tfs":
                if (!isBasicAccount(request, true)) {
                    Reply challenge = new Reply(401, new byte[0], "text/plain");
                    challenge.headers.put("WWW-Authenticate", "Basic realm=\"tfs\"");
                    return challenge;
                }
                return tfs(request, rest);
            case "files":
                if (request.header("Authorization") != null && !isBasicAccount(request, false)) {
                    return text(401, "Unauthorized");
                }
                return files(rest);
            default:
                return json(404, map("message", "Not Found"));
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    // ------------------------------------------------------------------ authentication

    /** Basic credentials of the account; with allowDomain, "DOMAIN\\user" counts as the user. */
    private boolean isBasicAccount(Request request, boolean allowDomain) {
        String header = request.header("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return false;
        }
        String name = pair.substring(0, colon);
        boolean nameMatches = name.equals(user) || (allowDomain && name.endsWith("\\" + user));
        return nameMatches && pair.substring(colon + 1).equals(password);
    }

    private boolean token(Request request) {
        return password.equals(request.header("Private-Token")) || ("Bearer " + password).equals(request.header("Authorization"));
    }

    // ------------------------------------------------------------------ GitHub

    private Reply github(Request request, List<String> s) throws Exception {
        if (s.size() < 4 || !s.get(0).equals("repos")) {
            return json(404, map("message", "Not Found"));
        }
        String owner = s.get(1);
        String repo = s.get(2);
        Path repoDir = repoDir(owner, repo);
        if (repoDir == null) {
            return json(404, map("message", "Not Found"));
        }
        String kind = s.get(3);
        if (kind.equals("branches")) {
            // Each branch entry carries only its name, while GitHub's branch list also gives each
            // branch's commit sha and its protected flag.
            return json(200, page(request, 30, listDirs(repoDir).stream().map(b -> map("name", b)).collect(Collectors.toList())));
        }
        if (kind.equals("collaborators") && s.size() == 6) {
            // The permission is fixed: admin for the one account and none for any other login,
            // where GitHub reports the collaborator's actual level. The last segment is counted
            // but never checked.
            return json(200, map("permission", s.get(4).equals(user) ? "admin" : "none", "user", map("login", s.get(4))));
        }
        if (kind.equals("tarball") && s.size() == 5) {
            Path branchDir = branchDir(repoDir, s.get(4));
            // The archive is served directly with status 200, with entries at the branch folder's
            // root, whereas GitHub answers with a redirect and puts every entry under one
            // top-level folder.
            return branchDir == null ? json(404, map("message", "Not Found")) : archive(branchDir);
        }
        if (kind.equals("commits") && s.size() == 5) {
            String ref = s.get(4);
            Path branchDir = branchDir(repoDir, ref);
            // A ref that is not a branch folder is looked up only as a logged head hash, so tags
            // and abbreviated shas, which GitHub resolves, give 404 here.
            String sha = branchDir != null ? headHash(branchDir) : ref;
            String message = commitMessage(owner, repo, sha);
            if (branchDir == null && message == null) {
                return json(404, map("message", "No commit found for SHA: " + ref));
            }
            return json(200, map("sha", sha, "commit", map("message", message == null ? "" : message)));
        }
        if (kind.equals("contents") && s.size() > 4) {
            String filePath = String.join("/", s.subList(4, s.size()));
            String branch = request.query.getOrDefault("ref", defaultBranch(repoDir));
            if (request.method.equals("PUT")) {
                return githubPut(request, owner, repo, repoDir, filePath);
            }
            // Only a regular file is found, so a folder path gives 404, while GitHub answers a
            // folder with a JSON array of its entries.
            Path file = file(branchDir(repoDir, branch), filePath);
            if (file == null) {
                return json(404, map("message", "Not Found"));
            }
            byte[] bytes = Files.readAllBytes(file);
            return json(200, map("name", file.getFileName().toString(), "path", filePath, "sha", blobSha(bytes),
                    "encoding", "base64", "content", Base64.getMimeEncoder().encodeToString(bytes)));
        }
        return json(404, map("message", "Not Found"));
    }

    private Reply githubPut(Request request, String owner, String repo, Path repoDir, String filePath) throws Exception {
        JSONObject body = (JSONObject) new JSONParser().parse(new String(request.body, StandardCharsets.UTF_8));
        String branch = body.get("branch") != null ? (String) body.get("branch") : defaultBranch(repoDir);
        Path branchDir = branchDir(repoDir, branch);
        if (branchDir == null || body.get("content") == null || body.get("message") == null) {
            return json(422, map("message", "Invalid request"));
        }
        Path file = file(branchDir, filePath);
        if (file != null && body.get("sha") == null) {
            return json(422, map("message", "\"sha\" wasn't supplied."));
        }
        if (file != null && !blobSha(Files.readAllBytes(file)).equals(body.get("sha"))) {
            return json(409, map("message", filePath + " does not match " + body.get("sha")));
        }
        byte[] bytes = Base64.getMimeDecoder().decode((String) body.get("content"));
        String head = write(owner, repo, branch, filePath, bytes, (String) body.get("message"));
        return json(200, map("content", map("name", Paths.get(filePath).getFileName().toString(), "path", filePath,
                "sha", blobSha(bytes)), "commit", map("sha", head, "message", body.get("message"))));
    }

    // ------------------------------------------------------------------ GitLab

    private Reply gitlab(Request request, List<String> s) throws Exception {
        if (s.size() == 2 && s.get(1).equals("user")) {
            return json(200, map("username", user, "web_url", "http://127.0.0.1:" + port() + "/gitlab/" + user));
        }
        if (s.size() == 2 && s.get(1).equals("projects")) {
            // Every matching project comes in one answer with no paging, whereas GitLab pages
            // project lists, 20 per page by default.
            String search = request.query.getOrDefault("search", "").toLowerCase();
            List<Object> projects = new ArrayList<>();
            for (String[] project : projects()) {
                if (project[1].toLowerCase().contains(search)) {
                    projects.add(map("id", projectId(project), "name", project[1], "path", project[1],
                            "path_with_namespace", project[0] + "/" + project[1],
                            "namespace", map("name", project[0], "path", project[0])));
                }
            }
            return json(200, projects);
        }
        if (s.size() < 5 || !s.get(1).equals("projects") || !s.get(3).equals("repository")) {
            return json(404, map("message", "404 Not Found"));
        }
        // Only the numeric id is matched; GitLab also accepts the URL-encoded namespace/project
        // path here, which gives 404 in this stub.
        String[] project = projectById(s.get(2));
        if (project == null) {
            return json(404, map("message", "404 Project Not Found"));
        }
        Path repoDir = repoDir(project[0], project[1]);
        switch (s.get(4)) {
            case "branches":
                return json(200, page(request, 20, listDirs(repoDir).stream()
                        .map(b -> map("name", b, "commit", map("id", headHash(repoDir.resolve(b)))))
                        .collect(Collectors.toList())));
            case "archive": {
                // Entries sit at the branch folder's root, while GitLab's archive puts them under
                // one top-level folder.
                Path branchDir = branchDir(repoDir, request.query.getOrDefault("sha", defaultBranch(repoDir)));
                return branchDir == null ? json(404, map("message", "404 Not Found")) : archive(branchDir);
            }
            case "files":
                return gitlabFile(request, project, repoDir, String.join("/", s.subList(5, s.size())));
            default:
                return json(404, map("message", "404 Not Found"));
        }
    }

    private Reply gitlabFile(Request request, String[] project, Path repoDir, String filePath) throws Exception {
        if (request.method.equals("PUT")) {
            JSONObject body = (JSONObject) new JSONParser().parse(new String(request.body, StandardCharsets.UTF_8));
            for (String required : new String[] {"branch", "commit_message", "content"}) {
                if (body.get(required) == null) {
                    return json(400, map("error", required + " is missing"));
                }
            }
            String branch = (String) body.get("branch");
            if (file(branchDir(repoDir, branch), filePath) == null) {
                return json(400, map("message", "A file with this name doesn't exist"));
            }
            String content = (String) body.get("content");
            byte[] bytes = "base64".equals(body.get("encoding"))
                    ? Base64.getMimeDecoder().decode(content) : content.getBytes(StandardCharsets.UTF_8);
            write(project[0], project[1], branch, filePath, bytes, (String) body.get("commit_message"));
            return json(200, map("file_path", filePath, "branch", branch));
        }
        String ref = request.query.get("ref");
        if (ref == null) {
            return json(400, map("error", "ref is missing"));
        }
        Path file = file(branchDir(repoDir, ref), filePath);
        if (file == null) {
            return json(404, map("message", "404 File Not Found"));
        }
        byte[] bytes = Files.readAllBytes(file);
        // The answer lacks several of GitLab's fields, among them size, content_sha256 and the
        // commit ids.
        return json(200, map("file_name", file.getFileName().toString(), "file_path", filePath, "ref", ref,
                "encoding", "base64", "content", Base64.getEncoder().encodeToString(bytes), "blob_id", blobSha(bytes)));
    }

    private List<String[]> projects() throws IOException {
        List<String[]> projects = new ArrayList<>();
        for (String owner : listDirs(data)) {
            for (String repo : listDirs(data.resolve(owner))) {
                projects.add(new String[] {owner, repo});
            }
        }
        return projects;
    }

    /** Stable between requests: derived from the project's owner and name. */
    private static long projectId(String[] project) {
        CRC32 crc = new CRC32();
        crc.update((project[0] + "/" + project[1]).getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    private String[] projectById(String id) throws IOException {
        for (String[] project : projects()) {
            if (String.valueOf(projectId(project)).equals(id)) {
                return project;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ Bitbucket

    private static final Pattern NAME_QUERY = Pattern.compile("name\\s*~\\s*\"(.*)\"");

    private Reply bitbucket(Request request, List<String> s) throws Exception {
        if (s.size() >= 8 && s.get(0).equals("rest") && s.get(3).equals("projects") && s.get(7).equals("branches")) {
            Path repoDir = repoDir(s.get(4), s.get(6));
            if (repoDir == null) {
                return json(404, map("errors", List.of(map("message", "Repository " + s.get(4) + "/" + s.get(6) + " does not exist."))));
            }
            String filter = request.query.getOrDefault("filterText", "");
            // All matching branches come in one page with isLastPage true, and start and limit are
            // ignored, where Bitbucket Server pages by limit, 25 by default.
            return json(200, map("values", branchesMatching(repoDir, filter).stream()
                    .map(b -> map("id", "refs/heads/" + b, "displayId", b)).collect(Collectors.toList()), "isLastPage", true));
        }
        if (s.size() >= 6 && s.get(0).equals("projects") && s.get(4).equals("raw")) {
            Path repoDir = repoDir(s.get(1), s.get(3));
            String at = request.query.get("at");
            String branch = at == null || repoDir == null ? defaultBranch(repoDir) : at.replaceFirst("^refs/heads/", "");
            Path file = repoDir == null ? null : file(branchDir(repoDir, branch), String.join("/", s.subList(5, s.size())));
            // The at value is cut to a branch name, so a commit id, which Bitbucket Server accepts
            // in at, finds no folder and gives 404.
            return file == null ? json(404, map("errors", List.of(map("message", "The path does not exist at revision " + at))))
                    : new Reply(200, Files.readAllBytes(file), "application/octet-stream");
        }
        if (s.size() >= 5 && s.get(0).equals("2.0") && s.get(1).equals("repositories")) {
            return bitbucketV2(request, s);
        }
        if (s.size() == 4 && s.get(2).equals("get") && s.get(3).endsWith(".tgz")) {
            Path repoDir = repoDir(s.get(0), s.get(1));
            Path branchDir = repoDir == null ? null : branchDir(repoDir, s.get(3).substring(0, s.get(3).length() - 4));
            return branchDir == null ? text(404, "Not Found") : archive(branchDir);
        }
        return json(404, map("error", map("message", "Resource not found")));
    }

    private Reply bitbucketV2(Request request, List<String> s) throws Exception {
        String account = s.get(2);
        String slug = s.get(3);
        Path repoDir = repoDir(account, slug);
        if (repoDir == null) {
            return json(404, map("error", map("message", "Repository " + account + "/" + slug + " not found")));
        }
        String kind = s.get(4);
        if (kind.equals("refs") && s.size() == 6 && s.get(5).equals("branches")) {
            Matcher matcher = NAME_QUERY.matcher(request.query.getOrDefault("q", ""));
            // Only a q of the form name ~ "text" narrows the list; any other query allowed by
            // Bitbucket's query language returns every branch.
            String filter = matcher.matches() ? matcher.group(1) : "";
            // Values come in one answer without Bitbucket Cloud's paging fields, such as next and
            // pagelen.
            return json(200, map("values", branchesMatching(repoDir, filter).stream()
                    .map(b -> map("name", b, "target", map("hash", headHash(repoDir.resolve(b))))).collect(Collectors.toList())));
        }
        if (kind.equals("commits") && s.size() == 6) {
            Path branchDir = branchDir(repoDir, s.get(5));
            return branchDir == null ? json(404, map("error", map("message", "Branch " + s.get(5) + " not found")))
                    : json(200, map("values", List.of(map("hash", headHash(branchDir)))));
        }
        if (kind.equals("src") && request.method.equals("POST")) {
            return bitbucketPost(request, account, slug, repoDir);
        }
        if (kind.equals("src") && s.size() >= 7) {
            for (String branch : listDirs(repoDir)) {
                // A commit is found only when it equals a branch's current head hash, so a file at
                // any earlier commit gives Commit not found, while Bitbucket serves any commit.
                if (headHash(repoDir.resolve(branch)).equals(s.get(5))) {
                    String filePath = String.join("/", s.subList(6, s.size()));
                    Path file = file(repoDir.resolve(branch), filePath);
                    return file == null ? json(404, map("error", map("message", "No such file or directory: " + filePath)))
                            : new Reply(200, Files.readAllBytes(file), "application/octet-stream");
                }
            }
            return json(404, map("error", map("message", "Commit not found")));
        }
        return json(404, map("error", map("message", "Resource not found")));
    }

    private Reply bitbucketPost(Request request, String account, String slug, Path repoDir) throws IOException {
        Map<String, byte[]> parts = multipart(request);
        byte[] branchBytes = parts.remove("branch");
        byte[] messageBytes = parts.remove("message");
        String branch = branchBytes == null ? defaultBranch(repoDir) : new String(branchBytes, StandardCharsets.UTF_8);
        if (branchDir(repoDir, branch) == null) {
            return json(400, map("error", map("message", "Branch " + branch + " not found")));
        }
        String message = messageBytes == null ? "Edited online" : new String(messageBytes, StandardCharsets.UTF_8);
        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
            // Only branch and message are taken as options, so any other field, including
            // Bitbucket's author, parents and files fields, is written as a file of that name.
            write(account, slug, branch, part.getKey().replaceFirst("^/+", ""), part.getValue(), message);
        }
        return new Reply(201, new byte[0], "text/plain");
    }

    /** The fields of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(Request request) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        Matcher boundaryMatcher = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(request.header("Content-Type")));
        if (!boundaryMatcher.find()) {
            return parts;
        }
        // ISO-8859-1 maps each byte to one char, so the parts can be cut as text and turned back.
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + boundaryMatcher.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
            if (name.find()) {
                String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
                parts.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private static List<String> branchesMatching(Path repoDir, String filter) throws IOException {
        return listDirs(repoDir).stream().filter(b -> b.toLowerCase().contains(filter.toLowerCase())).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ TFS

    private Reply tfs(Request request, List<String> s) throws Exception {
        if (!request.query.containsKey("api-version")) {
            return json(400, map("message", "No api-version was supplied for the request."));
        }
        // The collection segment before _apis is never checked, so every top-level data folder is
        // listed whatever collection is named, where TFS lists only that collection's projects.
        if (s.size() == 3 && s.get(1).equals("_apis") && s.get(2).equals("projects")) {
            List<String> projects = listDirs(data);
            return json(200, map("count", projects.size(), "value", names(projects)));
        }
        if (s.size() < 5 || !s.get(2).equals("_apis")) {
            return json(404, map("message", "Not Found"));
        }
        String project = s.get(1);
        Path projectDir = dir(data, project);
        if (projectDir == null) {
            return json(404, map("message", "The project " + project + " does not exist"));
        }
        List<String> rest = s.subList(3, s.size());
        if (rest.equals(List.of("tfvc", "branches"))) {
            // Every folder of the project becomes a branch, while TFS returns only folders that
            // are marked as branches.
            return json(200, map("value", listDirs(projectDir).stream().map(b -> map("path", "$/" + project + "/" + b))
                    .collect(Collectors.toList())));
        }
        if (rest.equals(List.of("tfvc", "items"))) {
            String itemPath = request.query.getOrDefault("path", "");
            Path file = itemPath.startsWith("$/") ? file(data, itemPath.substring(2)) : null;
            return file == null ? json(404, map("message", "The item " + itemPath + " could not be found"))
                    : json(200, map("path", itemPath, "content", Files.readString(file)));
        }
        if (rest.size() >= 2 && rest.get(0).equals("git") && rest.get(1).equals("repositories")) {
            if (rest.size() == 2) {
                return json(200, map("count", listDirs(projectDir).size(), "value", names(listDirs(projectDir))));
            }
            Path repoDir = dir(projectDir, rest.get(2));
            if (repoDir == null || rest.size() != 4) {
                return json(404, map("message", "The repository could not be found"));
            }
            if (rest.get(3).equals("refs")) {
                // Every branch is listed and any filter query parameter is ignored, where TFS
                // narrows refs by the filter prefix; each ref also lacks the objectId that TFS
                // gives.
                return json(200, map("value", listDirs(repoDir).stream().map(b -> map("name", "refs/heads/" + b))
                        .collect(Collectors.toList())));
            }
            if (rest.get(3).equals("items")) {
                String itemPath = request.query.getOrDefault("path", "");
                // The version is taken as a branch name and versionDescriptor.versionType is
                // ignored, so a commit or tag version, which TFS accepts, finds no folder and
                // gives 404.
                String branch = request.query.getOrDefault("versionDescriptor.version", defaultBranch(repoDir));
                Path file = file(branchDir(repoDir, branch), itemPath.replaceFirst("^/+", ""));
                return file == null ? json(404, map("message", "The path " + itemPath + " could not be found"))
                        : json(200, map("path", itemPath, "content", Files.readString(file)));
            }
        }
        return json(404, map("message", "Not Found"));
    }

    private static List<Object> names(List<String> names) {
        return names.stream().map(n -> map("name", n)).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------ plain files

    private Reply files(List<String> s) throws IOException {
        String relative = String.join("/", s);
        Path dir = relative.isEmpty() ? data : dir(data, relative);
        if (dir != null) {
            try (Stream<Path> entries = Files.list(dir)) {
                return text(200, entries.map(p -> p.getFileName().toString()).sorted().collect(Collectors.joining("\n")));
            }
        }
        Path file = file(data, relative);
        return file == null ? text(404, "Not Found") : new Reply(200, Files.readAllBytes(file), "application/octet-stream");
    }

    // ------------------------------------------------------------------ data folder

    private Path repoDir(String owner, String repo) {
        Path ownerDir = dir(data, owner);
        return ownerDir == null ? null : dir(ownerDir, repo);
    }

    private static Path branchDir(Path repoDir, String branch) {
        return repoDir == null || branch == null ? null : dir(repoDir, branch);
    }

    /** A folder below base, or null when absent or outside base. */
    private static Path dir(Path base, String relative) {
        Path path = inside(base, relative);
        return path != null && Files.isDirectory(path) ? path : null;
    }

    /** A regular file below base, or null when absent or outside base. */
    private static Path file(Path base, String relative) {
        Path path = base == null ? null : inside(base, relative);
        return path != null && Files.isRegularFile(path) ? path : null;
    }

    private static Path inside(Path base, String relative) {
        Path path = base.resolve(relative).normalize();
        return path.startsWith(base) && !path.equals(base) ? path : null;
    }

    private static List<String> listDirs(Path dir) throws IOException {
        if (dir == null) {
            return new ArrayList<>();
        }
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.filter(Files::isDirectory).map(p -> p.getFileName().toString())
                    .filter(n -> !n.startsWith(".")).sorted().collect(Collectors.toList());
        }
    }

    private static String defaultBranch(Path repoDir) throws IOException {
        List<String> branches = listDirs(repoDir);
        return branches.contains("main") || branches.isEmpty() ? "main" : branches.contains("master") ? "master" : branches.get(0);
    }

    private static List<Path> filesOf(Path branchDir) throws IOException {
        try (Stream<Path> walk = Files.walk(branchDir)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** Hash of the branch's files' paths and bytes: it changes on every write. */
    private static String headHash(Path branchDir) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            for (Path file : filesOf(branchDir)) {
                digest.update(branchDir.relativize(file).toString().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(Files.readAllBytes(file));
            }
            return hex(digest.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** git's blob sha1 of the bytes. */
    private static String blobSha(byte[] bytes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(("blob " + bytes.length + "\0").getBytes(StandardCharsets.UTF_8));
        digest.update(bytes);
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /** Writes a file on a branch, logs the commit and returns the branch's new head. */
    private String write(String owner, String repo, String branch, String filePath, byte[] bytes, String message) throws IOException {
        Path branchDir = branchDir(repoDir(owner, repo), branch);
        Path target = inside(branchDir, filePath);
        if (target == null) {
            throw new IOException("Invalid path " + filePath);
        }
        Files.createDirectories(target.getParent());
        Files.write(target, bytes);
        String head = headHash(branchDir);
        String line = branch + "\t" + head + "\t" + message.replaceAll("[\r\n\t]", " ") + "\n";
        Files.writeString(data.resolve(owner).resolve(repo + ".commits"), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return head;
    }

    /** The message of the commit that left the given head, or null if none is logged. */
    private String commitMessage(String owner, String repo, String sha) throws IOException {
        Path log = data.resolve(owner).resolve(repo + ".commits");
        String found = null;
        if (Files.isRegularFile(log)) {
            for (String line : Files.readAllLines(log)) {
                String[] fields = line.split("\t", 3);
                if (fields.length == 3 && fields[1].equals(sha)) {
                    found = fields[2];
                }
            }
        }
        return found;
    }

    private static Reply archive(Path branchDir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            for (Path file : filesOf(branchDir)) {
                TarArchiveEntry entry = new TarArchiveEntry(file.toFile(), branchDir.relativize(file).toString());
                tar.putArchiveEntry(entry);
                Files.copy(file, tar);
                tar.closeArchiveEntry();
            }
        }
        return new Reply(200, bytes.toByteArray(), "application/x-gzip");
    }

    // ------------------------------------------------------------------ answers

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** One page of a list as GitHub and GitLab serve it: per_page items (100 at most) of page page. */
    private static List<Object> page(Request request, int defaultPerPage, List<Object> items) {
        int perPage = Math.min(100, Integer.parseInt(request.query.getOrDefault("per_page", String.valueOf(defaultPerPage))));
        int from = Math.min(items.size(), (Integer.parseInt(request.query.getOrDefault("page", "1")) - 1) * perPage);
        return items.subList(from, Math.min(items.size(), from + perPage));
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, JSONValue.toJSONString(value).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static Reply text(int status, String value) {
        return new Reply(status, value.getBytes(StandardCharsets.UTF_8), "text/plain");
    }
}
