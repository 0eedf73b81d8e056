/*
 * Checks in a feature for a session key by finding the matching active session and handing it to
 * the runtime engine, which releases it according to the feature's check-in policy. Callers set
 * the feature and key through with, then invoke call or run. All work happens under the
 * workstation lock from SessionRuntimeEngine, the same lock CheckoutFlow takes, so a checkin and a
 * checkout on one workstation do not interleave. Release is scheduled, not immediate.
 */
package com.solderia.shadowlm.session.flow;

import com.solderia.shadowlm.configuration.CheckInPolicy;
import com.solderia.shadowlm.configuration.CheckOutPolicy;
import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.LicenseConsumedBy;
import com.solderia.shadowlm.session.Session;
import com.solderia.shadowlm.session.SessionService;
import com.solderia.shadowlm.session.dto.SessionKey;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CheckinFlow extends Flow<Void> {
  private final static Logger log = LoggerFactory.getLogger(CheckinFlow.class);

  private SessionService sessionService;
  private SessionRuntimeEngine sessionRuntimeEngine;
  private LicenseAcquireEngine licenseAcquireEngine;
  private LogService logService;

  private Feature feature;
  private SessionKey sessionKey;


  public CheckinFlow(SessionService sessionService, SessionRuntimeEngine sessionRuntimeEngine, LicenseAcquireEngine licenseAcquireEngine, LogService logService) {
    this.sessionService = sessionService;
    this.sessionRuntimeEngine = sessionRuntimeEngine;
    this.licenseAcquireEngine = licenseAcquireEngine;
    this.logService = logService;
  }

  private void checkin(Feature feature, SessionKey sessionKey) {
    // The lock is chosen by workstation alone, so every user on the same machine is serialised
    // with this checkin.
    Lock workstationLock = sessionRuntimeEngine.getWorkstationLock(sessionKey.getWorkstation());
    try {
      workstationLock.lock();

      log.debug("CheckIn for feature {} and sessionKey {}", feature, sessionKey);
      
      CheckInPolicy checkInPolicy = feature.getCheckInPolicy();
      CheckOutPolicy checkOutPolicy = feature.getCheckOutPolicy();
      
      log.debug("Using checkin policy {} and checkout policy {}", checkInPolicy, checkOutPolicy);

      // Sessions are looked up with the checkout policy's consumption mode, the same mode
      // CheckoutFlow used when it looked up and created the session.
      List<Session> existing = sessionService.getSessions(checkOutPolicy.getLicenseConsumedBy(), sessionKey);
      
      log.info("Found {} sessions.", existing.size());
      
      Optional<Session> sessionToCheckIn;
      // Under workstation consumption several users can hold sessions on one machine, so the
      // caller's own session is picked. Otherwise the first match is taken, and with no match
      // nothing happens.
      if (checkOutPolicy.isLicenseConsumedBy(LicenseConsumedBy.WORKSTATION)) {
        sessionToCheckIn = getUserSession(existing, sessionKey.getUser());
      } else {
        sessionToCheckIn = existing.stream().findFirst();
      }

      if (sessionToCheckIn.isPresent()) {
        log.debug("Removed from active sessions {}", sessionToCheckIn.get());

        // Release is deferred through the check-in policy; a later checkout can cancel it through
        // CheckoutFlow.alreadyCheckedOut.
        sessionRuntimeEngine.scheduleForRelease(checkInPolicy, sessionToCheckIn.get());
      }

    } finally {
      workstationLock.unlock();
    }
  }


  /**
   * Stores the arguments in fields, so an instance carries one request at a time; it must be
   * called before call or run.
   */
  public CheckinFlow with(Feature feature, SessionKey sessionKey) {
    this.feature = feature;
    this.sessionKey = sessionKey;
    return this;
  }

  @Override
  public Void call() throws RuntimeException {
    checkin(feature, sessionKey);
    return null;
  }

  @Override
  public void run() {
    call();
  }
}
