/*
 * Builds an ApnsService from the certificate file at the injected apns.certificatePath and a
 * password read through ParameterService. It chooses the sandbox or production destination by the
 * APNS_DEV_MODE parameter. getInstance returns null when the file is missing, is not a regular
 * file, is unreadable, or when an IOException occurs, so callers must handle null.
 */
package pl.solrivo.restserver.service.notification.impl;

import com.notnoop.apns.APNS;
import com.notnoop.apns.ApnsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import pl.solrivo.restserver.service.ParameterService;

@Component
public class ApnsServiceFactory {
	
	private static final Logger log = Logger.getLogger(ApnsServiceFactory.class);

	private ParameterService parameterService;
	private String apnsCertificatePath;

	@Autowired
	@Required
	public void setParameterService(ParameterService parameterService) {
		this.parameterService = parameterService;
	}
	
	@Value("${apns.certificatePath}")
	public void setApnsCertificatePath(String apnsCertificatePath) {
		this.apnsCertificatePath = apnsCertificatePath;
	}

	public ApnsService getInstance() {
		ApnsService service = null;
		InputStream certStream = null;

		try {
			File certificate = new File(apnsCertificatePath);
			if (!certificate.exists() || !certificate.isFile() || !certificate.canRead()) {
				log.error("Can't read apns certificate file. APNS service has not been created!");
				return null;
			}

			// Opened only after the file checks pass, so certStream stays null on the early return
			// and finally skips closing.
			certStream = new FileInputStream(certificate);
			String apnsCertificatePass = parameterService
					.getParameterValue(ParameterService.ParameterCode.APNS_CERTIFICATE_PASSWORD);

			if (isDevMode()) {
				log.debug("Creating APSN service with sandbox destination");
				service = APNS.newService().withCert(certStream, apnsCertificatePass)
						.withNoErrorDetection().withSandboxDestination().build();
			} else {
				log.debug("Creating APSN service with production destination");
				service = APNS.newService().withCert(certStream, apnsCertificatePass)
						.withNoErrorDetection().withProductionDestination().build();
			}
			
		} catch (IOException ioe) {
			// An IOException leaves service null, so the caller gets null just as with a missing
			// file.
			log.error(new StringBuilder("Error creating apns service: ").append(
					ioe.getMessage()).toString());
		} finally {
			// Closed on every path once opened, whether the build succeeded or threw.
			if (certStream != null) {
				try {
					certStream.close();
				} catch (IOException ioe) {
					log.error(new StringBuilder("Error closing apns certificate file: ").append(
							ioe.getMessage()).toString());
				}
			}
		}

		return service;
	}

	/**
	 * Read from ParameterService on every getInstance call; true selects the sandbox destination.
	 */
	private boolean isDevMode() {
		return parameterService.getBoolParameterValue(ParameterService.ParameterCode.APNS_DEV_MODE);
	}

}
