package com.solderia.shadowlm.heartbeat;

import com.solderia.shadowlm.configuration.FeatureService;
import com.solderia.shadowlm.heartbeat.dto.CallbackCommand;
import com.solderia.shadowlm.session.Session;
import com.solderia.shadowlm.session.SessionService;
import com.solderia.shadowlm.session.dto.SessionKey;
import com.solderia.shadowlm.session.dto.UserWorkstationKey;
import com.solderia.shadowlm.session.flow.SessionRuntimeEngine;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class HeartbeatService {

	private static final Logger log = LoggerFactory.getLogger(HeartbeatService.class);

	/**
	 * Last beat per user and workstation, shared between the scheduled check and heartbeat calls.
	 * It is held in memory only, so it is empty after a restart.
	 */
	private final Map<UserWorkstationKey, LocalDateTime> heartbeatMap = new ConcurrentHashMap<>();

	@Autowired
	private FeatureService featureService;

	@Autowired
	private SessionService sessionService;

	@Autowired
	private SessionRuntimeEngine sessionRuntimeEngine;

	@Autowired
	private HeartbeatRepository heartbeatRepository;

	/**
	 * Check if there are sessions without heartbeats. If there are some without heartbeats, calculate if the session timeout is
	 * exceeded. If so, release the session.
	 */
	@Scheduled(fixedDelay = 60 * 1000, initialDelay = 60 * 1000)
	public void heartbeatCheck() {
		// Runs 60 seconds after startup, then 60 seconds after each previous run finishes.
		sessionService.getOpenSessions().forEach(this::validateSession);
	}

	/**
	 * Beats are per user and workstation, so one beat keeps all of that user's sessions there
	 * alive. Sessions whose feature is not found are skipped.
	 */
	private void validateSession(Session session) {
		UserWorkstationKey workstationKey = new UserWorkstationKey(session.getUser(), session.getWorkstation());
		log.debug("Validating session for {}", workstationKey);

		featureService.findByName(session.getFeatureName()).ifPresent(feature -> {

				int timeout = feature.getCheckInPolicy().getTimeout();
				LocalDateTime lastBeat = heartbeatMap.get(workstationKey);

				if (lastBeat == null) {
					// The session started but the agent never checked back?
					// Or this service was restarted while the application was running?
					// We cannot calculate if the timeout is exceeded either so lets assume we started counting from start.
					// So if there is more than timeout - then the heart is probably dead.
					lastBeat = ((GregorianCalendar)session.getStart()).toZonedDateTime().toLocalDateTime();
				}

				// toMinutes truncates and the check is strictly greater. With a timeout of 5, a
				// beat 5m59s ago gives 5, so check-in happens from 6 whole minutes.
				if (Duration.between(lastBeat, LocalDateTime.now()).toMinutes() > timeout) {
					log.info("Check-in for {} because last beat was {}", workstationKey, lastBeat);
					sessionRuntimeEngine.checkIn(new SessionKey(session), true);
				}

		});
	}


	public CallbackCommand heartbeat(String user, String workstation) {
		log.debug("Heartbeat received from {}@{}", user, workstation);
		UserWorkstationKey key = new UserWorkstationKey(user, workstation);

		LocalDateTime previous = heartbeatMap.put(key, LocalDateTime.now());

		return previous == null
				// no previous record, just tell the agent to send us state because we probably had a restart in between
				? CallbackCommand.REPORT_STATE

				// a previous heartbeat is known, nothing to request
				: CallbackCommand.NONE;
	}

	public void heartbeat(UserWorkstationKey key) {
		heartbeat(key.getUser(), key.getWorkstation());
	}
}
