package pl.solrivo.config;

/**
 * Settings of the application that beans read at start.
 */
public class AppConfig {

	/**
	 * Where the database is reached; LanDeviceDAO tells the database type by its JDBC URL.
	 */
	public static class ConnectionProperties {

		private String databaseUrl;

		public String getDatabaseUrl() {
			return databaseUrl;
		}

		public void setDatabaseUrl(String databaseUrl) {
			this.databaseUrl = databaseUrl;
		}
	}
}
