package pl.solrivo.hm.WebViewer.shared.model;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Video quality levels from the lowest to the highest; callers compare ordinal(), so a higher
 * ordinal means a better quality and the order of the constants matters.
 */
public enum VideoQualityLevel implements IsSerializable {
	ACCEPTABLE, MODERATE, GOOD, VERY_GOOD, BEST;

	/**
	 * @return the level named by the text, or null for null or an unknown name
	 */
	public static VideoQualityLevel parse(String text) {
		if (text == null) {
			return null;
		}
		for (VideoQualityLevel level : values()) {
			if (level.name().equals(text)) {
				return level;
			}
		}
		return null;
	}
}
