package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Enum listing all currently supported statistics
 */
public enum StatisticsType implements IsSerializable {
	
	/**
	 * per day summary of all user registrations
	 */
	AGGREGATED_USER_REGISTRATIONS_PER_DAY(true, false, false, false),
	
	/**
	 * daily distribution of the user registrations
	 */
	CUMULATED_USER_REGISTRATIONS_PER_DAY(true, false, false, false),
	
	/**
	 * Graph of GC activations aggregated per day
	 */
	AGGREGATED_GC_ACITIVATIONS_PER_DAY(true, false, false, false),
	
	/**
	 * daily distribution of the GC activations
	 */
	CUMULATED_GC_ACITIVATIONS_PER_DAY(true, false, false, false),
	
	/**
	 * distribution of configuraitons done per day
	 */
	AGGREGATED_CAMERA_CONFIGURATIONS_PER_DAY(true, false, false, false),
	
	/**
	 * summary of cameras configurated in whole history
	 */
	CUMULATED_CAMERA_CONFIGURATIONS_PER_DAY(true, false, false, false),
	
	ICE_SESSIONS_SETUP(false, true, false, true),
	
	/**
	 * Return number of sessions and distinct users per specified day, plus the total 
	 * number for the requested period
	 */
	GC_CONNECTIONS(false, true, false, true);
	
	/**
	 * selector of the period
	 */
	private boolean periodFilter;
	
	/**
	 * selector for a date range (usually pair of calendar controls)
	 */
	private boolean dateRangeFilter;
	
	/**
	 * selector for a single day
	 */
	private boolean dateFilter;
	
	/**
	 * special flag determining whether hourly distribution of selected day should be displayed
	 */
	private boolean hourlyFilter;
	
	/**
	 * Auxiliary constructor setting up all required filter flags
	 * 
	 * @param newPeriodFilter availability of period filter in the UI of given chart
	 * @param newDateRangeFilter availability of date range filter
	 * @param newDateFilter availability of single date filter
	 * @param newHourlyFilter availability of hour distribution chart for the single day
	 */
	StatisticsType(final boolean newPeriodFilter, 
			final boolean newDateRangeFilter, 
			final boolean newDateFilter, 
			final boolean newHourlyFilter) {
		
		periodFilter = newPeriodFilter;
		dateRangeFilter = newDateRangeFilter;
		dateFilter = newDateFilter;
		hourlyFilter = newHourlyFilter;
	}
	
	/**
	 * returns flag of period filter visibility in the UI
	 * 
	 * @return true to display filter
	 */
	public boolean getPeriodFilter() {
		return periodFilter;
	}

	/**
	 * returns flag of date range filter visibility in the UI
	 * 
	 * @return true to display filter
	 */
	public boolean getDateRangeFilter() {
		return dateRangeFilter;
	}

	/**
	 * returns flag of single date filter visibility in the UI
	 * 
	 * @return true to display filter
	 */
	public boolean getDateFilter() {
		return dateFilter;
	}

	/**
	 * returns flag of single date hourly plot visibility in the UI
	 * 
	 * @return true to display filter
	 */
	public boolean getHourlyFilter() {
		return hourlyFilter;
	}
	
	/**
	 * prints information about a single stat definition to string
	 * 
	 * @return single line of text containing the definition
	 */
	public String print() {
		return toString() + 
				"[periodFilter=" + periodFilter + 
				", dateRangeFilter=" + dateRangeFilter + 
				", dateFilter=" + dateFilter + 
				", hourlyFilter=" + hourlyFilter + "]"; 
	}
};
