/*
 * Holds one queued key operation: its key, a value used only by SET, and a status that stays null
 * until the executor records the outcome. The setters are package-private, so only this package
 * changes a job.
 */
package pl.solrivo.restserver.util.webdis;

public class Job {
	
	
	public static enum Operation{
		SET, DEL;
	}
	
	
	private Operation operation;
	private String key;
	private String value;
	private Boolean status;
	

	Job(Operation operation, String key){
		this.operation = operation;
		this.key = key;
	}
	
	Job(Operation operation, String key, String value){
		this(operation, key);
		this.value = value;
	}


	public Operation getOperation() {
		return operation;
	}


	void setOperation(Operation operation) {
		this.operation = operation;
	}


	public String getKey() {
		return key;
	}


	void setKey(String key) {
		this.key = key;
	}
	

	public String getValue() {
		return value;
	}
	

	void setValue(String value) {
		this.value = value;
	}


	public Boolean getStatus() {
		return status;
	}


	void setStatus(Boolean status) {
		this.status = status;
	}
	
}
