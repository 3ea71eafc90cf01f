/*
 * Holds one text message with its title, language, platform and a minVersion and maxVersion pair,
 * as a bean carried by JAXB and GWT RPC. All seven values are stored as given: nothing here parses
 * the version strings or compares them with each other. equals, hashCode and toString each use
 * every field.
 */
package pl.solrivo.hm.WebViewer.shared.model;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

import com.google.gwt.user.client.rpc.IsSerializable;

@XmlRootElement
public class Message implements IsSerializable {

	private Integer id;
	private String title;
	private String text;
	private String lang;
	private String platform;
	/**
	 * A plain string with no check of format, and no check of order against maxVersion.
	 */
	private String minVersion;
	private String maxVersion;

	public Message() {
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getMinVersion() {
		return minVersion;
	}

	public void setMinVersion(String minVersion) {
		this.minVersion = minVersion;
	}

	public String getMaxVersion() {
		return maxVersion;
	}

	public void setMaxVersion(String maxVersion) {
		this.maxVersion = maxVersion;
	}

	@Override
	public int hashCode() {
		// Folds all seven values, starting at 1, as 31 * result + hash, with null adding 0. An
		// empty message therefore hashes to 31 to the power of 7.
		return Objects.hash(id, title, text, lang, platform, minVersion, maxVersion);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Message other = (Message) obj;
		// id is compared like any other field, so two messages with the same id but different text
		// or lang are unequal.
		return Objects.equals(id, other.id)
				&& Objects.equals(title, other.title)
				&& Objects.equals(text, other.text)
				&& Objects.equals(lang, other.lang)
				&& Objects.equals(platform, other.platform)
				&& Objects.equals(minVersion, other.minVersion)
				&& Objects.equals(maxVersion, other.maxVersion);
	}

	@Override
	public String toString() {
		return "Message [id=" + id + ", title=" + title + ", text=" + text + ", lang=" + lang + ", platform=" + platform + ", minVersion=" + minVersion + ", maxVersion=" + maxVersion + "]";
	}

}
