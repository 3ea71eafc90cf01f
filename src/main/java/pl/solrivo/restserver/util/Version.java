/*
 * Immutable value of three int parts; toString joins them with dots, with no padding or range
 * check, so (1, 0, 12) prints "1.0.12".
 */
package pl.solrivo.restserver.util;

/**
 * A version number major.minor.patch, printed as "3.8.5".
 */
public class Version {

	private final int major;
	private final int minor;
	private final int patch;

	public Version(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
