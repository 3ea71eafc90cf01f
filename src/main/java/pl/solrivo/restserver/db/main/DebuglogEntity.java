/*
 * JPA mapping for the debuglog table, where each row holds one log record: time, username, session
 * id, mac, logger name, level, NDC, message, thread, source file and line. It is a plain holder
 * with getters and setters, and no relations or named queries. Ids come from the debuglog_seq
 * sequence.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "debuglog")
public class DebuglogEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key drawn from debuglog_seq one value per insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "debuglog_seq")
	@SequenceGenerator(name = "debuglog_seq", sequenceName = "debuglog_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "debuglog_id")
	private Integer debuglogId;
	/**
	 * Kept as a full timestamp with both date and time, not a date alone.
	 */
	@Column(name = "timestamp")
	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;
	@Column(name = "username")
	private String username;
	@Column(name = "jsession_id")
	private String jsessionId;
	@Column(name = "mac")
	private String mac;
	@Column(name = "logger_name")
	private String loggerName;
	@Column(name = "log_level")
	private String logLevel;
	@Column(name = "ndc")
	private String ndc;
	@Column(name = "message")
	private String message;
	@Column(name = "thread")
	private String thread;
	@Column(name = "file")
	private String file;
	/**
	 * Integer rather than int, so a record with no known line can be stored as null.
	 */
	@Column(name = "line")
	private Integer line;

	/**
	 * No-argument constructor needed by JPA.
	 */
	public DebuglogEntity() {
	}

	/**
	 * Sets only the id and leaves every other column null.
	 */
	public DebuglogEntity(Integer debuglogId) {
		this.debuglogId = debuglogId;
	}

	public Integer getDebuglogId() {
		return debuglogId;
	}

	public void setDebuglogId(Integer debuglogId) {
		this.debuglogId = debuglogId;
	}

	public Date getTimestamp() {
		// Returns the stored Date object itself, so mutating it changes this entity's timestamp.
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getJsessionId() {
		return jsessionId;
	}

	public void setJsessionId(String jsessionId) {
		this.jsessionId = jsessionId;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getNdc() {
		return ndc;
	}

	public void setNdc(String ndc) {
		this.ndc = ndc;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getThread() {
		return thread;
	}

	public void setThread(String thread) {
		this.thread = thread;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public Integer getLine() {
		return line;
	}

	public void setLine(Integer line) {
		this.line = line;
	}

	@Override
	public String toString() {
		// Only the id is printed, keeping the potentially long message text out of log output.
		return "DebuglogEntity [debuglogId=" + debuglogId + "]";
	}
}
