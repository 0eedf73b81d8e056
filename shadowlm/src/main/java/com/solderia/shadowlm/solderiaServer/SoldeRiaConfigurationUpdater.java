/*
 * Polls the server for user groups and email settings and publishes them through getters that
 * other services read. Each run starts 300000 ms after the previous one ends, the first one second
 * after startup, and does nothing when the optional server service bean is absent. The two updates
 * are caught separately, so a failure loading groups still lets email settings refresh.
 */
package com.solderia.shadowlm.solderiaServer;

import com.solderia.shadowlm.solderiaServer.dto.EmailSettings;
import com.solderia.shadowlm.rules.RulesService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Caches user groups and email settings from the SoldeRia Server in volatile fields replaced whole,
 * so other threads see a complete value.
 */
@Component
public class SoldeRiaConfigurationUpdater implements Runnable {
	
	private static final Logger LOG = LoggerFactory.getLogger(SoldeRiaConfigurationUpdater.class);
	
	/**
	 * Starts empty, so readers get an empty map rather than null before the first successful load.
	 */
	private volatile Map<String, List<String>> userGroups = Collections.emptyMap();
	
	/**
	 * Stays null until the server first returns settings, which EmailService treats as no
	 * configuration.
	 */
	private volatile EmailSettings settings = null;
	
	@Autowired(required = false) private SoldeRiaServerService soldeRiaServerService;
	@Autowired private RulesService rulesService;
	
	public Map<String, List<String>> getUserGroups() {
		return userGroups;
	}
	
	public EmailSettings getEmailSettings() {
		return settings;
	}
	
	@Override
	@Scheduled(fixedDelay = 300000L, initialDelay = 1000)
	public void run() {
		LOG.debug("Running SoldeRia configuration updater.");
		if(soldeRiaServerService == null) {
			LOG.warn("SoldeRia Server integration is disabled");
			return;
		}
		try {
			updateUserGroups();
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
		}
		try {
			updateEmailSettings();
		} catch(Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Assumes soldeRiaServerService is present, which run() checks first.
	 */
	public void updateUserGroups() {
		Set<String> monitoredGroups = rulesService.getMonitoredGroups();
		Optional<Map<String, List<String>>> groupsValue = soldeRiaServerService.loadUserGroups(monitoredGroups);
		if(groupsValue.isPresent()) {
			// Published as an unmodifiable wrapper; an empty Optional keeps the previous map.
			userGroups = Collections.unmodifiableMap(groupsValue.get());
			LOG.trace("Updating user groups {}", userGroups);
		}
	}
	
	public void updateEmailSettings() {
		Optional<EmailSettings> emailSettingsValue = soldeRiaServerService.loadEmailSettings();
		if(emailSettingsValue.isPresent()) {
			// An empty result keeps the last loaded settings, so mail continues with the old
			// configuration.
			settings = emailSettingsValue.get();
			LOG.trace("Updating email settings: {}", settings);
		}
	}

}
