/*
 * Reloads the Log4j configuration at runtime when its properties file changes on disk. After
 * Spring creates the bean, init records the file's modification time. reloadLog4j then runs on a
 * fixed delay, 300000 ms by default, and reapplies the properties whenever the file's timestamp
 * has moved past the stored one.
 */
package pl.solrivo.restserver.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class Log4jResourceReloader {

	private Logger log = Logger.getLogger(Log4jResourceReloader.class);
	
	/**
	 * If init found no file, this stays 0, so the first file found later with a positive timestamp
	 * triggers a reload.
	 */
	private long log4jLastModified;

	@Value("${resourceReloader.log4j.config:src/log4j.properties}")
	private String log4jConf;
	
	private static final String DEFAULT_LOG4J_PATH = "src/log4j.properties";
	
	@PostConstruct
	public void init() {
		File log4jConfig = getLog4jFile();
		if (log4jConfig != null) {
			log4jLastModified = log4jConfig.lastModified();
		}
	}
	
	/**
	 * Tries the configured path first and then the default. It logs an error and returns null only
	 * when neither exists, and it does this again on every scheduled run.
	 */
	private File getLog4jFile() {
		File log4jConfig = new File(log4jConf);
		if(!log4jConfig.exists()){
			log4jConfig = new File(DEFAULT_LOG4J_PATH);
		}
		if(log4jConfig.exists()){
			return log4jConfig;
		}else{
			log.error("Log4j config file not found");
		}
		return null;
	}
	
	@Scheduled(fixedDelayString = "${resourceReloader.log4j.sleep[ms]:300000}")
	public void reloadLog4j() {
		log.trace("ResourceReloader.reloadLog4j start");
		File log4jConfig = getLog4jFile();
		if(log4jConfig == null){
			return;
		}
		long lm = log4jConfig.lastModified();
		if (lm <= log4jLastModified) {
			log.trace("No changes in log4j configuration found");	
			return;
		}
		log.info("Log4j properties has changed. Loading new configuration");
		// The timestamp is stored before loading, so a file that fails to load is not retried
		// until it changes again.
		log4jLastModified = lm;

		try (FileInputStream input = new FileInputStream(log4jConfig)) {
			Properties properties = new Properties();
			properties.load(input);
			// Clears the existing appenders and loggers first, so settings removed from the file
			// do not linger.
			LogManager.resetConfiguration();
			PropertyConfigurator.configure(properties);
			log.info("Log4j configuration has been loaded");
		} catch (IOException e) {
			log.error("Can't reload log4j " + e.getMessage(), e);
		}
	}

}
