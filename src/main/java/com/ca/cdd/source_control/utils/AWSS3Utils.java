/*
 * Wraps Amazon S3 for the plugin: a connection test that checks whether a named bucket exists, a
 * one-object download and upload keyed by the task's filename, and a prefix download into a local
 * directory. Each public method builds its own client from the endpoint properties awsS3ApiUrl,
 * serviceRegion, accessKey, secretKey and bucketName. Upload, directory download and the
 * connection test shut their client down before returning. The download instead shuts its client
 * down when the fetch fails or when the returned stream is closed. Upload and directory-download
 * failures are rethrown as SourceControlPluginException, carrying only the message.
 */
package com.ca.cdd.source_control.utils;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.transfer.MultipleFileDownload;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.ca.cdd.source_control.exceptions.SourceControlPluginException;
import com.ca.rp.plugins.dto.model.ExternalTaskInputs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AWSS3Utils {
  private static final Logger logger = LoggerFactory.getLogger(AWSS3Utils.class);

  /**
   * A new client is built on every call from the endpoint properties, with static credentials and
   * an explicit endpoint and region. The caller shuts it down when done with it.
   */
  private static AmazonS3 getAmazonS3Client(Map<String, String> endPointProperties) {
    String apiUrl = endPointProperties.get("awsS3ApiUrl");
    String region = endPointProperties.get("serviceRegion");
    String accessKey = endPointProperties.get("accessKey");
    String secretKey = endPointProperties.get("secretKey");
    logger.info("[Creating AmazonS3 client]");
    final AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
    return AmazonS3ClientBuilder.standard()
        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(apiUrl, region))
        .withCredentials(new AWSStaticCredentialsProvider(credentials)).build();
  }

  public static void testConnection(Map<String, String> endPointProperties)
      throws IOException, CommunicationException, URISyntaxException {
    final AmazonS3 s3client = getAmazonS3Client(endPointProperties);
    List<Bucket> buckets;
    try {
      // The client is shut down in finally, so a failing listBuckets still releases it, and the
      // loop below works on the list already fetched.
      buckets = s3client.listBuckets();
    } finally {
      s3client.shutdown();
    }
    String inputBucket = endPointProperties.get("bucketName");
    // Matching ignores case and skips blank names, so a bucketName of Charts matches a bucket
    // named charts. A null bucketName matches nothing and ends in the exception below.
    for (Bucket bucket : buckets) {
      if (StringUtils.isNotBlank(bucket.getName()) && bucket.getName().equalsIgnoreCase(inputBucket)) {
        return;
      }
    }
    String errorMsg = String.format("Failed to access bucket [%s] at [%s] [%s] [Bucket doesn't exist]", inputBucket,
        endPointProperties.get("awsS3ApiUrl"), endPointProperties.get("serviceRegion"));
    // A missing bucket surfaces as an unchecked IllegalArgumentException, not as a plugin
    // exception.
    throw new IllegalArgumentException(errorMsg);
  }

  /**
   * The object name is decoded before use. On a retry, the task properties are changed as a side
   * effect. The returned stream reads through the client, so closing it shuts the client down.
   */
  public static InputStream getFileFromAWSS3(ExternalTaskInputs taskInputs) {
    final Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
    final AmazonS3 s3client = getAmazonS3Client(endPointProperties);
    String fileName = RestClientUtils.decode(taskInputs.getTaskProperties().get("filename"));
    S3Object obj = null;

    logger.debug("Downloading: [{}] from S3 bucket: [{}]", fileName, endPointProperties.get("bucketName"));

    try {
      try {
        obj = s3client.getObject(endPointProperties.get("bucketName"), fileName);
      } catch (AmazonS3Exception e) {
        // Retry with the .yml suffix instead of .yaml
        logger.warn("Error 404! Try getting file after suffix change from yaml to yml");
        // Any AmazonS3Exception triggers this retry, not only a 404. For example,
        // charts/values.yaml becomes charts/values.yml. replace swaps every occurrence, and a name
        // without .yaml is retried unchanged.
        fileName = fileName.replace(".yaml", ".yml");
        // putFileToAWSS3 reads the same filename key, so an upload that reuses these task inputs
        // targets the name that was found here.
        taskInputs.getTaskProperties().put("filename", fileName);
        obj = s3client.getObject(endPointProperties.get("bucketName"), fileName);
      }
    } catch (RuntimeException e) {
      s3client.shutdown();
      throw e;
    }

    // The anonymous subclass closes the object content first, then shuts the client down in
    // finally, so the client is released even when closing the content throws.
    return (null != obj) ? new FilterInputStream(obj.getObjectContent()) {
      @Override
      public void close() throws IOException {
        try {
          super.close();
        } finally {
          s3client.shutdown();
        }
      }
    } : null;
  }

  public static void putFileToAWSS3(ExternalTaskInputs taskInputs, Path tempFilePath) {
    final Map<String, String> endPointProperties = taskInputs.getEndPointProperties();
    final AmazonS3 s3client = getAmazonS3Client(endPointProperties);
    // The filename is decoded the same way as in getFileFromAWSS3, so both operations address the
    // same key.
    String fileName = RestClientUtils.decode(taskInputs.getTaskProperties().get("filename"));
    
    logger.debug("Uploading: [{}] to S3 bucket: [{}] from file: [{}]", fileName, endPointProperties.get("bucketName"),
        tempFilePath);
    
    try {
		// The whole local file is uploaded, and any exception, checked or not, is wrapped with
		// only its message.
		s3client.putObject(endPointProperties.get("bucketName"), fileName, tempFilePath.toFile());
	} catch (Exception e) {
		logger.error("An error occurred while trying to upload the file to AWS S3");
		throw new SourceControlPluginException(e.getMessage());
	} finally {
		s3client.shutdown();
	}
  }
  
  /**
   * Downloads every object under the helmChartDirectory key prefix into downloadLocation and
   * returns that location as a string, not the path of the chart subfolder.
   */
  public static String getChartFolder(final Path downloadLocation, Map<String, String> endPointProperties,
	      String helmChartDirectory) {
	  
	  final AmazonS3 s3client = getAmazonS3Client(endPointProperties);
	    TransferManager xferMgr = TransferManagerBuilder.standard().withS3Client(s3client).build();
	    final String bucket = endPointProperties.get("bucketName");
	    
	    logger.debug("Downloading: [{}] from S3 bucket: [{}] to path: [{}]", helmChartDirectory, bucket, downloadLocation);
	    
	    try {
	    	MultipleFileDownload xfer = xferMgr.downloadDirectory(bucket, helmChartDirectory, downloadLocation.toFile());
	    	// waitForCompletion blocks until every file is written, and an InterruptedException
	    	// from it is caught below and wrapped like any other failure.
	    	xfer.waitForCompletion();
		} catch (Exception e) {
			logger.error("An error occured while trying to download the Helm Chart Repo");
			throw new SourceControlPluginException(e.getMessage());
		} finally {
			// Passing true also shuts down the S3 client given to the transfer manager, so no
			// separate client shutdown is needed.
			xferMgr.shutdownNow(true);
		}

	    return downloadLocation.toString();
	}
}
