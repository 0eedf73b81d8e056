package com.solderia.shadowlm.solderiaServer;

import com.solderia.shadowlm.session.filter.MonitoredByServer;
import com.solderia.shadowlm.solderiaServer.dto.EmailSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Client of the SoldeRia Server: loads user groups, e-mail settings and monitored users by plain
 * HTTP GET with text answers, and keeps the state of the last call.
 */
@Service
public class SoldeRiaServerService {
	
	private static final Logger LOG = LoggerFactory.getLogger(SoldeRiaServerService.class);
	
	private static final int TIMEOUT_MS = 10000;
	
	public enum Status {
		OK, UNKNOWN, ERROR
	}
	
	/**
	 * Base URL of the SoldeRia Server, from solderia-app-manager.properties; empty when unset.
	 */
	@Value("${solderia.server.url:}")
	private String url;
	
	private volatile Status connectionStatus = Status.UNKNOWN;
	private volatile String connectionError;
	
	/**
	 * UNKNOWN until the first call; then OK or ERROR by the outcome of the last call.
	 */
	public Status getConnectionStatus() {
		return connectionStatus;
	}
	
	/**
	 * The reason the last call failed.
	 */
	public String getConnectionError() {
		return connectionError;
	}
	
	/**
	 * Answer: one line per user, "user=G1,G2", naming only the asked groups.
	 * 
	 * @return the groups of each user, empty when the call failed
	 */
	public Optional<Map<String, List<String>>> loadUserGroups(Set<String> groups) {
		StringBuilder query = new StringBuilder();
		for(String group : groups) {
			query.append(query.length() == 0 ? "?" : "&").append("group=").append(encode(group));
		}
		String answer;
		try {
			answer = get("/groups" + query);
		} catch(IOException e) {
			return Optional.empty();
		}
		Map<String, List<String>> userGroups = new HashMap<>();
		for(String line : answer.split("\r?\n")) {
			int separator = line.indexOf('=');
			if(separator > 0) {
				userGroups.put(line.substring(0, separator), Arrays.asList(line.substring(separator + 1).split(",")));
			}
		}
		return Optional.of(userGroups);
	}
	
	/**
	 * Answer: Java properties from, recipients (comma-separated), hostname, port, secure, username,
	 * password.
	 * 
	 * @return the settings, empty when the call failed
	 */
	public Optional<EmailSettings> loadEmailSettings() {
		Properties properties = new Properties();
		try {
			properties.load(new StringReader(get("/email")));
		} catch(IOException e) {
			return Optional.empty();
		}
		EmailSettings settings = new EmailSettings();
		settings.from = properties.getProperty("from");
		settings.recipients = new LinkedHashSet<>();
		for(String recipient : properties.getProperty("recipients", "").split(",")) {
			if(!recipient.trim().isEmpty()) {
				settings.recipients.add(recipient.trim());
			}
		}
		settings.hostname = properties.getProperty("hostname");
		settings.port = Integer.parseInt(properties.getProperty("port", "25").trim());
		settings.secure = Boolean.parseBoolean(properties.getProperty("secure", "false").trim());
		// An empty user name means no authentication, as a missing one.
		String username = properties.getProperty("username", "");
		settings.username = username.isEmpty() ? null : username;
		settings.password = properties.getProperty("password");
		return Optional.of(settings);
	}
	
	/**
	 * Answer: one line per entry, "user@workstation".
	 * 
	 * @throws UncheckedIOException when the call failed, so the stored entries stay
	 */
	public Set<MonitoredByServer> loadMonitoredUsers(String vendor) {
		String answer;
		try {
			answer = get("/monitored?vendor=" + encode(vendor));
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
		Set<MonitoredByServer> monitored = new HashSet<>();
		for(String line : answer.split("\r?\n")) {
			int separator = line.lastIndexOf('@');
			if(separator > 0) {
				monitored.add(new MonitoredByServer(vendor, line.substring(0, separator), line.substring(separator + 1)));
			}
		}
		return monitored;
	}
	
	/**
	 * GETs url + pathAndQuery and returns the body; sets the connection status by the outcome.
	 */
	private String get(String pathAndQuery) throws IOException {
		String reason;
		if(url == null || url.trim().isEmpty()) {
			reason = "The SoldeRia Server URL is not set: add solderia.server.url to solderia-app-manager.properties.";
		} else {
			String address = url.trim() + pathAndQuery;
			LOG.debug("GET {}", address);
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				try {
					int code = connection.getResponseCode();
					if(code == HttpURLConnection.HTTP_OK) {
						try(InputStream in = connection.getInputStream()) {
							String answer = IOUtils.toString(in, StandardCharsets.UTF_8);
							connectionStatus = Status.OK;
							connectionError = null;
							return answer;
						}
					}
					reason = "SoldeRia Server answered " + code + " " + connection.getResponseMessage() + " to GET " + address;
				} finally {
					connection.disconnect();
				}
			} catch(IOException e) {
				reason = "Cannot reach SoldeRia Server at " + address + ": " + e;
			}
		}
		// The reason is set first, so whoever sees ERROR finds it.
		connectionError = reason;
		connectionStatus = Status.ERROR;
		LOG.error(reason);
		throw new IOException(reason);
	}
	
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
