/*
 * Plain data bean for one debug log entry: logger name, numeric level, ndc, message, thread, a
 * timestamp split over two integer fields, and the source file and line. Every field has only a
 * getter and a setter, so a field absent from the JSON stays null.
 */
package pl.solrivo.restserver.service.impl;

/**
 * One debug log record sent by a gateway client (JSON list, read by Jackson and Gson).
 */
public class Debuglog {
	private String loggerName;
	private Integer logLevel;
	private String ndc;
	private String message;
	private String thread;
	/**
	 * The timestamp arrives as two separate integer fields, and nothing in this class combines
	 * them.
	 */
	private Integer timestampSec;
	private Integer timestampUSec;
	private String file;
	private Integer line;

	public String getLoggerName() {
		return loggerName;
	}

	public void setLoggerName(String loggerName) {
		this.loggerName = loggerName;
	}

	public Integer getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Integer logLevel) {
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

	public Integer getTimestampSec() {
		return timestampSec;
	}

	public void setTimestampSec(Integer timestampSec) {
		this.timestampSec = timestampSec;
	}

	public Integer getTimestampUSec() {
		return timestampUSec;
	}

	public void setTimestampUSec(Integer timestampUSec) {
		this.timestampUSec = timestampUSec;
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
}
