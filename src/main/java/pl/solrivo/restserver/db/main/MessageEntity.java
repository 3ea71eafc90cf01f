/*
 * Maps the message table: a title and text for one language and platform, an active flag, and an
 * optional minimum and maximum version, all stored as strings. toDTO turns a loaded row into the
 * shared Message model. The id comes from message_seq when the row is first persisted, and the
 * one-argument constructor only presets it.
 */
package pl.solrivo.restserver.db.main;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import pl.solrivo.hm.WebViewer.shared.model.Message;

@Entity
@Table(name = "message")
public class MessageEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "message_seq")
	@SequenceGenerator(name = "message_seq", sequenceName = "message_seq", allocationSize = 1)
	@Basic(optional = false)
	@Column(name = "message_id")
	private Integer messageId;
	@Basic(optional = false)
	@Column(name = "lang")
	private String lang;
	@Basic(optional = false)
	@Column(name = "platform")
	private String platform;
	/**
	 * A primitive boolean, so a new entity starts as false until setActive is called.
	 */
	@Basic(optional = false)
	@Column(name = "active")
	private boolean active;
	/**
	 * Both version bounds are plain strings and may be null. Nothing in this class parses or
	 * compares them.
	 */
	@Column(name = "min_version")
	private String minVersion;
	@Column(name = "max_version")
	private String maxVersion;
	@Column(name = "title")
	private String title;
	@Column(name = "text")
	private String text;

	public MessageEntity() {
	}

	public MessageEntity(Integer messageId) {
		this.messageId = messageId;
	}

	public Integer getMessageId() {
		return messageId;
	}

	public void setMessageId(Integer messageId) {
		this.messageId = messageId;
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

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Builds a new Message from the current fields. The active flag is not copied, so the DTO
	 * carries no flag and code that needs it must read the entity.
	 */
	public Message toDTO() {
		Message dto = new Message();
		dto.setId(messageId);
		dto.setLang(lang);
		dto.setPlatform(platform);
		dto.setMinVersion(minVersion);
		dto.setMaxVersion(maxVersion);
		dto.setTitle(title);
		dto.setText(text);
		return dto;
	}


	/**
	 * Prints only the id and leaves the title and text out.
	 */
	@Override
	public String toString() {
		return "MessageEntity [messageId=" + messageId + "]";
	}
}
