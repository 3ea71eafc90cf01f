/*
 * Queues SET and DEL jobs, then runs them in order against one gateway client through the
 * connector, and wraps the same job list in an ExecutionResult. Prototype scope gives each
 * injection point its own instance and its own job list.
 */
package pl.solrivo.restserver.util.webdis;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import pl.solrivo.restserver.db.main.GatewayClientEntity;

@Service
@Scope("prototype")
public class WebdisExecutor {
	
	private static Logger log = Logger.getLogger(WebdisExecutor.class);
	
	private WebdisConnector webdisConnector;	
	
	/**
	 * execute does not clear this list, so calling it again re-runs every queued job.
	 */
	private List<Job> jobs = new ArrayList<Job>();
	
	
	@Autowired
	@Required
	public void setWebdisConnector(final WebdisConnector webdisConnector){
		this.webdisConnector = webdisConnector;
	}
	

	public void set(String key, String value) {
		jobs.add(new Job(Job.Operation.SET, key, value));
	}
	
	
	public void del(String key) {
		jobs.add(new Job(Job.Operation.DEL, key));
	}
	
	
	public ExecutionResult execute(GatewayClientEntity client, boolean stopOnFailure) {
		for (Job job : jobs){
			if (job.getOperation() == Job.Operation.SET){
				// With stopOnFailure set, the first failure ends the loop, and later jobs keep a
				// null status, which ExecutionResult counts as not executed.
				if (executeSet(client, job) || !stopOnFailure){
					continue;
				} else {
					break;
				}
			} else if (job.getOperation() == Job.Operation.DEL){
				if (executeDel(client, job) || !stopOnFailure){
					continue;
				} else {
					break;
				}
			} 
			else {
				log.warn(new StringBuilder("Unsupported opperation: ").append(job.getOperation()).toString());
			}
		}
		
		return new ExecutionResult(jobs);
	}
	
	
	/**
	 * Exceptions from the connector's argument checks propagate from here, unlike in executeDel.
	 */
	private boolean executeSet(GatewayClientEntity client, Job job) {
		if (webdisConnector.set(client, job.getKey(), job.getValue())){
			job.setStatus(true);
			return true;
		} else {
			job.setStatus(false);
			return false;
		}
	}
	
	
	private boolean executeDel(GatewayClientEntity client, Job job) {
		try {
			if (webdisConnector.del(client, job.getKey())){
				job.setStatus(true);
				return true;
			} else {
				job.setStatus(false);
				return false;
			}
		} catch (Exception ex){
			log.error(new StringBuilder("Del operation failed for key: ").append(job.getKey()).toString(), ex);
			job.setStatus(false);
			return false;
		}
	}
}
