/*
 * Implements EventsFilesController on Amazon S3, with settings read through ParameterService. init
 * builds the client from parameter-backed credentials and an optional endpoint, then creates a
 * TransferManager and reads the bucket name; it relies on the parameter service already being
 * injected. uploadFile starts an asynchronous upload keyed by the file's base name, and its
 * progress listener deletes the local file on completion when AWS_DELETE_FILE allows. Downloads
 * redirect the HTTP response to a presigned URL valid for one day, and delete and existence checks
 * report S3 errors as false.
 */
package pl.solrivo.restserver.service.impl;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.db.main.EventEntity;
import pl.solrivo.restserver.service.EventsFilesController;
import pl.solrivo.restserver.service.ParameterService;
import pl.solrivo.restserver.service.ParameterService.ParameterCode;
import pl.solrivo.restserver.service.SystemSupport;

@Component
public class AwsS3Controller implements EventsFilesController {

	private static Logger log = Logger.getLogger(AwsS3Controller.class);

	private SystemSupport systemSupport;

	private ParameterService parameterService;

	
	private TransferManager tm;
	private String bucketName;
	private AmazonS3 s3client;

	
	@PostConstruct
	public void init() {
		// The keys are fetched from ParameterService each time the client asks for them, not
		// copied at startup.
		AWSCredentials credentials = new AWSCredentials() {
			public String getAWSSecretKey() {
				return parameterService.getParameterValue(ParameterCode.AWS_SECRET_KEY);
			}
			
			public String getAWSAccessKeyId() {
				return parameterService.getParameterValue(ParameterCode.AWS_ACCESS_KEY);
			}
		};

		s3client = new AmazonS3Client(credentials);
		
		String serverAddress = parameterService.getParameterValue(ParameterCode.AWS_SERVER_ADDRESS);
		String serverPort = parameterService.getParameterValue(ParameterCode.AWS_SERVER_PORT);
		// The endpoint is overridden only when an address is configured, and the port is appended
		// only if set, e.g. address "host" with port "9000" gives "host:9000".
		if (serverAddress != null) {
			s3client.setEndpoint(serverAddress+(serverPort!=null?":"+serverPort:""));
		}
		tm = new TransferManager(s3client);
		
		bucketName = parameterService.getParameterValue(ParameterCode.AWS_BUCKET_NAME);
		
	}
	
	@Autowired @Required
    public void setSystemSupport(SystemSupport systemSupport) {
    	this.systemSupport = systemSupport;
    }
	
    @Autowired @Required
    public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
    
	public ParameterService getParameterService() {
		return parameterService;
	}
	
	
	@Override
	public void uploadFile(String filePath) {
		// nie ma pliku, nie doda progress listenera, bo nie bedzie czego uploadowac
		if (!systemSupport.getFile(filePath).exists()) {
			return;
		}
		// The key is the text after the last '/', or the whole path if it has none; e.g.
		// "a/b/c.jpg" gives "c.jpg", so same-named files from different directories share one key.
		String keyName = filePath.substring(filePath.lastIndexOf("/")>-1?filePath.lastIndexOf("/")+1:0);
		// Returns at once; completion or failure is reported only to the listener.
		Upload upload = tm.upload(new PutObjectRequest(bucketName, keyName, new File(filePath))
				.withProgressListener(new UploadProgressListener(filePath)));
	}
	
	protected class UploadProgressListener implements ProgressListener {
		private String filePath;
		
		public UploadProgressListener(String filePath) {
			this.filePath = filePath;
		}
		
		public void progressChanged(ProgressEvent event) {
			int code = event.getEventCode();
			switch (code) {
			// The local copy is removed only after S3 reports the upload complete.
			case ProgressEvent.COMPLETED_EVENT_CODE:
				log.debug("Upload successful for file '"+filePath+"'");
				if (shouldDeleteFile()) systemSupport.deleteFile(filePath);
				break;
			// Cancel and failure events only log, so the local file is kept.
			case ProgressEvent.CANCELED_EVENT_CODE:
			case ProgressEvent.FAILED_EVENT_CODE:
			case ProgressEvent.PART_FAILED_EVENT_CODE:
				log.warn("Unable to upload file '"+filePath+"', upload was aborted. (event code = "+event.getEventCode()+")");
			default:
				break;
			}
		}
	};

	private boolean shouldDeleteFile() {
		String value = parameterService.getParameterValue(ParameterCode.AWS_DELETE_FILE);
		// Deletion is the default: an unset value or exactly "ON" deletes, and any other value,
		// including "on", keeps the file.
		if (value == null) {
			return true;
		} else if (value.equals("ON")) {
			return true;
		}
		return false;
	}

	@Override
	public void downloadImage(HttpServletRequest request, HttpServletResponse response, EventEntity event, String fileName, String saveFileName) throws IOException {
		downloadFile(request, response, fileName, saveFileName);
	}

	@Override
	public void downloadVideo(HttpServletRequest request, HttpServletResponse response, EventEntity event, String fileName, String saveFileName) throws IOException {
		downloadFile(request, response, fileName, saveFileName);
	}

	private void downloadFile(HttpServletRequest request, HttpServletResponse response, String fileName, String saveFileName) throws IOException {
		// Set the presigned URL to expire after one day.
        java.util.Date expiryDate = new java.util.Date();
        // 1000*60*60*24 = 86,400,000 ms, which fits in an int before it is added to the long time.
        long msec = expiryDate.getTime() + 1000*60*60*24; // 1 day
        expiryDate.setTime(msec);

        saveFileName = encodeFileName(saveFileName); 
        
        GeneratePresignedUrlRequest rq = new GeneratePresignedUrlRequest(bucketName, fileName);
        // Both filename parameters get the same percent-encoded name, so the header holds no raw
        // spaces or non-ASCII characters.
        ResponseHeaderOverrides responseHeaders = new ResponseHeaderOverrides().withContentDisposition("attachment; filename="+saveFileName+"; filename*=UTF-8''"+saveFileName);
        rq.setResponseHeaders(responseHeaders);
        rq.setExpiration(expiryDate);
        URL link = s3client.generatePresignedUrl(rq);
        
        // The client then fetches the file straight from S3 instead of through this server.
        response.sendRedirect(link.toString());
	}
	
	private String encodeFileName(String fileName) throws UnsupportedEncodingException {
		// URLEncoder turns spaces into '+', which are replaced by "%20", so "my file.jpg" becomes
		// "my%20file.jpg".
		return URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
	}

	@Override
	public boolean deleteFile(String fileName) {
		try {
			// Any service or client error gives false, without logging.
			s3client.deleteObject(new DeleteObjectRequest(bucketName, fileName));
			return true;
		} catch (AmazonServiceException ase) {
			return false;
		} catch (AmazonClientException ace) {
			return false;
		}
	}

	@Override
	public boolean fileExists(String fileName) {
		try {
			// A metadata request serves as the existence probe; 404 is the normal not-found answer
			// and is not logged.
			s3client.getObjectMetadata(bucketName, fileName);
			return true;
		} catch (AmazonServiceException ase) {
			if (ase.getStatusCode() != 404) log.warn("Unable to check file '"+fileName+"'", ase);
			return false;
		} catch (AmazonClientException ace) {
			log.warn("Unable to check file '"+fileName+"'", ace);
			return false;
		}
	}

	@Override
	public void stop() {
		// Stops the transfer manager at once, without waiting for uploads still running.
		tm.shutdownNow();
	}


}
