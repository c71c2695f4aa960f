/*
 * Tests the AWS S3 action against an S3Proxy server started in-process before each test and
 * stopped after it. The proxy sits over a jclouds filesystem blob store inside the fixture's temp
 * folder. Each test builds the action by name through SourceControlActionFactory, using an
 * endpoint map that points at the proxy's actual port. The tests cover connection checks, file
 * reads with the .yml retry, commits, client shutdown and the chart-directory download. The
 * superclass setup runs first, so temp exists before the store is laid out.
 */
package com.ca.cdd.source_control.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.http.IdleConnectionReaper;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against s3proxy, in-process over its filesystem store: a bucket is a folder. */
class AWSS3ActionTest extends StandInFixture {

    private S3Proxy s3proxy;
    private Path bucket;

    @BeforeEach
    void startS3Proxy() throws Exception {
        // The store root is the filesystem basedir. Each folder directly under it is a bucket, so
        // charts is the bucket named in endpoint(), and nested folders such as helm/app/ become
        // key prefixes.
        Path store = temp.resolve("s3");
        bucket = Files.createDirectories(store.resolve("charts"));
        Files.createDirectories(bucket.resolve("helm/app"));
        Files.writeString(bucket.resolve("top.yaml"), "top: 1\n");
        // Only values.yml exists under helm/app, so a request for values.yaml can succeed only if
        // the action retries with the other extension.
        Files.writeString(bucket.resolve("helm/app/values.yml"), "replicas: 1\n");
        Files.writeString(bucket.resolve("helm/app/Chart.yaml"), "name: app\n");
        Properties properties = new Properties();
        properties.setProperty("jclouds.filesystem.basedir", store.toString());
        // Port 0 lets the proxy bind a free port, which endpoint() reads back through getPort().
        // The identity and credential must match accessKey and secretKey in endpoint(), or signed
        // requests fail.
        s3proxy = S3Proxy.builder()
                .blobStore(ContextBuilder.newBuilder("filesystem").overrides(properties).build(BlobStoreContext.class).getBlobStore())
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "local-identity", "local-credential")
                .build();
        s3proxy.start();
        // Waits until the proxy reports STARTED, so no test sends a request before the server
        // listens.
        while (!"STARTED".equals(s3proxy.getState())) {
            Thread.sleep(10);
        }
    }

    @AfterEach
    void stopS3Proxy() throws Exception {
        s3proxy.stop();
    }

    /**
     * Builds the properties the S3 action reads: the URL with the proxy's real port, the region,
     * the credentials registered with the proxy, and the bucket name.
     */
    private Map<String, String> endpoint() {
        return props("awsS3ApiUrl", "http://127.0.0.1:" + s3proxy.getPort(), "serviceRegion", "us-east-1",
                "accessKey", "local-identity", "secretKey", "local-credential", "bucketName", "charts");
    }

    private SourceControlAction action(Map<String, String> endpoint) {
        return SourceControlActionFactory.getSourceControlAction("AWS S3", endpoint);
    }

    @Test
    void testConnectionNeedsTheBucketAndTheSecret() {
        // The upper-case bucket name CHARTS must still connect. An unknown bucket must fail with
        // Bucket doesn't exist in its message, and a wrong secret must fail as well.
        action(with(endpoint(), "bucketName", "CHARTS")).testConnection();
        RuntimeException absent = assertThrows(RuntimeException.class,
                () -> action(with(endpoint(), "bucketName", "nope")).testConnection());
        assertTrue(absent.getMessage().contains("Bucket doesn't exist"));
        assertThrows(RuntimeException.class, () -> action(with(endpoint(), "secretKey", "bad")).testConnection());
    }

    @Test
    void getFileAndFileObjectRetryYml() throws Exception {
        assertEquals("top: 1\n", getFile(action(endpoint()), endpoint(), "filename", "top.yaml"));
        // The task asks for values.yaml, but only values.yml exists. getFileObject must return the
        // .yml content and write the found name back into the task properties, which is why inputs
        // is kept and checked afterwards.
        ExternalTaskInputs inputs = new ExternalTaskInputs(props("filename", "helm/app/values.yaml"), endpoint(), new HashMap<>());
        assertEquals("replicas: 1\n", read((InputStream) action(endpoint()).getFileObject(inputs)));
        assertEquals("helm/app/values.yml", inputs.getTaskProperties().get("filename"));
    }

    @Test
    void downloadAndUploadShutTheirClientsDown() throws Exception {
        // IdleConnectionReaper counts the connection managers of live AWS SDK clients. The count
        // is equal after a download and an upload, which shows that each call shut its client
        // down.
        int clients = IdleConnectionReaper.getRegisteredConnectionManagers().size();
        assertEquals("replicas: 1\n", getFile(action(endpoint()), endpoint(), "filename", "helm/app/values.yaml"));
        commit(action(endpoint()), endpoint(), new HashMap<>(), Map.of(), "top.yaml", "top: 2\n");
        assertEquals(clients, IdleConnectionReaper.getRegisteredConnectionManagers().size());
    }

    @Test
    void commitChangesWritesBothObjects() throws Exception {
        // Both files go in one commitChanges call. The check reads the bucket folder directly, so
        // each object must land under its own key.
        commit(action(endpoint()), endpoint(), new HashMap<>(), Map.of(), "top.yaml", "top: 2\n", "helm/app/values.yml", "replicas: 4\n");
        assertEquals("top: 2\n", Files.readString(bucket.resolve("top.yaml")));
        assertEquals("replicas: 4\n", Files.readString(bucket.resolve("helm/app/values.yml")));
    }

    @Test
    void repoArchiveDownloadsTheChartDirectoryAndInputFields() throws Exception {
        Path target = Files.createDirectories(temp.resolve("download"));
        // Given only helmChartDirectory, the download must place the files under target with their
        // full keys as relative paths. logInputFields must list the URL, region and bucket in this
        // exact format.
        action(endpoint()).getRepoArchive(props("helmChartDirectory", "helm/app"), target, endpoint());
        assertEquals("name: app\n", Files.readString(target.resolve("helm/app/Chart.yaml")));
        assertEquals("replicas: 1\n", Files.readString(target.resolve("helm/app/values.yml")));
        assertEquals("AWS S3 API URL: [" + endpoint().get("awsS3ApiUrl") + "], AWS S3 Region: [us-east-1], AWS S3 Bucket: [charts]",
                action(endpoint()).logInputFields(endpoint()));
    }
}
