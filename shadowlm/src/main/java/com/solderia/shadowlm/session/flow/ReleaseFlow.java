/*
 * Closes one session and returns its license tokens as a Flow task set up by with() and started
 * through call() or run(). The work runs under the session's workstation lock from
 * SessionRuntimeEngine. Inside that lock, the session is read again from SessionService, so a
 * reacquisition that cleared the release flag stops the release. Tokens are kept while other
 * workstation-licensed sessions with the same feature, user and workstation remain.
 */
package com.solderia.shadowlm.session.flow;

import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.LicenseConsumedBy;
import com.solderia.shadowlm.session.Session;
import com.solderia.shadowlm.session.SessionService;
import com.solderia.shadowlm.session.dto.SessionKey;

import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReleaseFlow extends Flow<Void> {
    private static final Logger log = LoggerFactory.getLogger(ReleaseFlow.class);

    private SessionService sessionService;
    private SessionRuntimeEngine sessionRuntimeEngine;
    private LicenseAcquireEngine licenseAcquireEngine;
    private LogService logService;

    /**
     * Set by with(), which must be called before call() or run().
     */
    private Session session;

    public ReleaseFlow(SessionService sessionService, SessionRuntimeEngine sessionRuntimeEngine, LicenseAcquireEngine licenseAcquireEngine, LogService logService) {
        this.sessionService = sessionService;
        this.sessionRuntimeEngine = sessionRuntimeEngine;
        this.licenseAcquireEngine = licenseAcquireEngine;
        this.logService = logService;
    }

    private void release(Session session) {
        // get workstation lock
        Lock workstationLock = sessionRuntimeEngine.getWorkstationLock(session.getWorkstation());
        try {
            workstationLock.lock();

            log.debug("Releasing session {}", session);

            // re-read session entity within lock
            Session persistedSession = sessionService.findByPk(session.getPk());

            // The release flag can be cleared between scheduling and this point; if so, nothing is
            // removed, released or closed.
            if (!persistedSession.isScheduledForRelease()) {
                log.info("Release cancelled with reacquisition: {}", persistedSession);
                return;
            }

            sessionRuntimeEngine.removeFromRuntime(session);
            boolean clearTokens = true;

            String user = persistedSession.getUser();
            String featureName = persistedSession.getFeatureName();
            String workstation = persistedSession.getWorkstation();

            if (persistedSession.getLicenseType().equals(LicenseConsumedBy.WORKSTATION)) {
                // clear license tokens only if it's the last session of that workstation
                SessionKey sessionKey = new SessionKey(featureName, user, workstation);
                List<Session> workstationSessions = sessionService.getSessions(LicenseConsumedBy.WORKSTATION, sessionKey);
                // More than one session under this key shares the same tokens, so only the last
                // one to be released returns them to the acquire engine.
                if (workstationSessions.size() > 1) {
                    clearTokens = false;
                }
            }

            if (clearTokens) {
                Set<Feature> featuresToRelease = sessionRuntimeEngine.getSessionFeatures(persistedSession);
                log.info("Clearing session license tokens for features: {}", featuresToRelease);
                licenseAcquireEngine.releaseFeatures(featuresToRelease);
                // The IN event is logged only when tokens are actually returned, not for every
                // closed session.
                logService.logEvent("IN", user, workstation, featuresToRelease);
            }

            log.debug("Delete session: {}, clear tokens {}", persistedSession, clearTokens);
            // clearTokens is passed on so the session service knows whether this close also gave
            // back the license tokens.
            sessionService.closeSession(persistedSession, clearTokens);

        } finally {
            workstationLock.unlock();
        }
    }

    /**
     * Returns this so the session can be set and the flow run in one chained call.
     */
    public ReleaseFlow with(Session session) {
        this.session = session;
        return this;
    }

    @Override
    public Void call() throws RuntimeException {
        release(session);
        return null;
    }

    @Override
    public void run() {
        // Lets the flow run as a Runnable; any runtime exception from release propagates to the
        // caller.
        call();
    }
}
