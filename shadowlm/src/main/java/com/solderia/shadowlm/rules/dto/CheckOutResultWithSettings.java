/*
 * Holds a check-out decision code plus its settings, message and runAt target, bound to XML
 * through its fields. The denial-message table is loaded once per class load; setMessage resolves
 * text through it. mergeSettings lets one result take another's settings.
 */
package com.solderia.shadowlm.rules.dto;

import com.solderia.shadowlm.rules.RunAt;
import com.solderia.shadowlm.session.dto.CheckOutResult;

import java.io.InputStream;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.LoggerFactory;

/**
 * Result of {@link IShadowLMService#checkOutWithRules(String, String, String, String, String)} operation.
 */
@XmlType(name = "checkOutResultWithSettings")
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckOutResultWithSettings {
	public static final CheckOutResultWithSettings UNLIMITED = new CheckOutResultWithSettings(CheckOutResult.UNLIMITED);
	private static final Properties messages = new Properties();

	static {
		// If the resource is missing, getResourceAsStream returns null and load throws. The catch
		// logs it and leaves the table empty, so setMessage then uses each key as its own text.
		InputStream in = CheckOutResultWithSettings.class.getResourceAsStream("/com/solderia/shadowlm/denial-messages.properties");
		try {
			messages.load(in);
		} catch (Exception e) {
            LoggerFactory.getLogger(CheckOutResultWithSettings.class).error(e.getMessage(), e);
		}
	}

	/**
	 * Action code
	 */
	CheckOutResult result;
	/**
	 * Additional settings corresponding to the action
	 */
	String settings;
	/**
	 * Message, that may be displayed, or appear in logs
	 */
	String message;
	/**
	 * Specifies where code should be executed.
	 */
	RunAt runAt;

	public CheckOutResultWithSettings() {
	}

	public CheckOutResultWithSettings(CheckOutResult result) {
		this.result = result;
	}

	public CheckOutResultWithSettings(CheckOutResult result, String settings) {
		this.result = result;
		this.settings = settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}

	public void setResult(CheckOutResult result) {
		this.result = result;
	}

	public CheckOutResult getResult() {
		return result;
	}

	public String getSettings() {
		return settings;
	}

	public RunAt getRunAt() {
		return runAt;
	}

	public void setRunAt(RunAt runAt) {
		this.runAt = runAt;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The key is looked up first; on a miss the key itself becomes the format string. For example,
	 * a key mapped to "Denied for %s" with the argument "abc" stores "Denied for abc".
	 */
	public void setMessage(String message, Object... args) {
		String text = messages.getProperty(message);
		this.message = text != null ? text : message;
		this.message = String.format(this.message, args);
	}

	/**
	 * runAt and settings are always overwritten, null included. The existing message wins if one
	 * is already set, and result is never touched.
	 */
	public void mergeSettings(CheckOutResultWithSettings resultWithSettings) {
		this.runAt = resultWithSettings.runAt;
		this.settings = resultWithSettings.settings;
		if (message == null) {
			this.message = resultWithSettings.message;
		}
	}
}
