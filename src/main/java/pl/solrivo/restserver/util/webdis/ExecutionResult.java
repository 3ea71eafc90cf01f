/*
 * True only if every job's status is true; a null status, as on a job never run, counts as
 * failure, and an empty list yields true.
 */
package pl.solrivo.restserver.util.webdis;

import java.util.List;

public class ExecutionResult {
	
	private List<Job> jobs;
	
	
	ExecutionResult(List<Job> jobs){
		this.jobs = jobs;
	}
	
	
	public boolean executed(){
		for (Job job : jobs){
			if ((job.getStatus() == null) || (!job.getStatus())){
				return false;
			}
		}
		return true;
	}	

}
