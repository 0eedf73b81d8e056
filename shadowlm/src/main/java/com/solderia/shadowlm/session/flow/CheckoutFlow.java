/*
 * Decides whether a user on a workstation may check out a feature, and records the outcome. The
 * with method sets the request. Then call takes the workstation lock and asks RulesService about
 * the feature and each additional feature it consumes. If none is denied, it applies the checkout
 * policy: the version-in-suite block, reuse of an existing session, or token acquisition from
 * LicenseAcquireEngine plus session creation through SessionService. Denials go to LogService with
 * a DenialReason, and new grants are logged as OUT events.
 */
package com.solderia.shadowlm.session.flow;

import com.solderia.shadowlm.configuration.CheckOutPolicy;
import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.LicenseConsumedBy;
import com.solderia.shadowlm.rules.RulesService;
import com.solderia.shadowlm.rules.dto.CheckOutResultWithSettings;
import com.solderia.shadowlm.session.Session;
import com.solderia.shadowlm.session.SessionService;
import com.solderia.shadowlm.session.dto.CheckOutResult;
import com.solderia.shadowlm.session.dto.SessionKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CheckoutFlow extends Flow<CheckOutResultWithSettings> {
  private final static Logger log = LoggerFactory.getLogger(CheckoutFlow.class);

  private RulesService rulesService;
  private SessionService sessionService;
  private SessionRuntimeEngine sessionRuntimeEngine;
  private LicenseAcquireEngine licenseAcquireEngine;
  private LogService logService;

  private Feature feature;
  private SessionKey sessionKey;


  private String user;
  private String workstation;


  public CheckoutFlow(RulesService rulesService, SessionService sessionService, SessionRuntimeEngine sessionRuntimeEngine, LicenseAcquireEngine licenseAcquireEngine, LogService logService) {
    this.rulesService = rulesService;
    this.sessionService = sessionService;
    this.sessionRuntimeEngine = sessionRuntimeEngine;
    this.licenseAcquireEngine = licenseAcquireEngine;
    this.logService = logService;
  }

  /**
   * The workstation lock is held across the rules check, the session lookup and token acquisition.
   * This keeps two requests from one workstation from both seeing no session and both taking
   * tokens.
   */
  private CheckOutResultWithSettings checkout() {
    Lock workstationLock = sessionRuntimeEngine.getWorkstationLock(workstation);
    try {
      workstationLock.lock();

      log.debug("Checkout for {} and session key {}", feature, sessionKey);

      // For a feature A whose policy adds B and C, the rules engine is asked about A, B and C,
      // each under a SessionKey built for that feature.
      Set<Feature> featuresToConsume = getFeaturesToConsume(feature);

      // After the loop this holds the result for the last feature iterated; HashSet order is
      // unspecified, so with several features which one that is is not fixed.
      CheckOutResultWithSettings rulesResult = null;
      for (Feature consumable : featuresToConsume) {
        SessionKey consumableKey = new SessionKey(sessionKey, consumable);
        rulesResult = rulesService.checkOut(consumableKey);
        // The first denial ends the checkout and is returned as is, so no session lookup or token
        // acquisition happens.
        if (rulesResult.getResult() == CheckOutResult.DENIED) {
          log.debug("Request denied by Rules Engine: {}", consumableKey );
          logService.logDenial(user, workstation, consumable, DenialReason.Rules);
          return rulesResult;
        }
      }

      CheckOutResultWithSettings result = checkOutByPolicy();

      // Rules settings are merged into the policy outcome, including a policy denial. For
      // ALREADY_CHECKED_OUT they are then dropped entirely.
      if (rulesResult != null && result != null) {
        result.mergeSettings(rulesResult);

        if (CheckOutResult.ALREADY_CHECKED_OUT.equals(result.getResult()))
          result.setSettings(null);
      }

      return result;

    } finally {
      workstationLock.unlock();
    }
  }

  /**
   * Checks run in order: the version block first, then existing sessions found under the policy's
   * consumption mode, and tokens are acquired only when no session exists.
   */
  private CheckOutResultWithSettings checkOutByPolicy() {
    CheckOutPolicy checkOutPolicy = feature.getCheckOutPolicy();

    log.debug("Using checkout policy {}", checkOutPolicy);

    if (blockAnotherVersionInSuite(feature, checkOutPolicy, sessionKey)) {
      logService.logDenial(user, workstation, feature, DenialReason.Version);
      CheckOutResultWithSettings result = new CheckOutResultWithSettings(CheckOutResult.DENIED);
      result.setMessage("denied.by.version.policy");
      return result;
    }


    List<Session> existing = sessionService.getSessions(checkOutPolicy.getLicenseConsumedBy(), sessionKey);

    if (existing.isEmpty()) {
      AcquireResult acquireResult = acquireLicenseTokens(feature);

      log.info("Acquire result {} ", acquireResult);

      CheckOutResult checkOutResult = acquireResult.getCheckOutResult();
      Set<String> acquiredFeatureNames = acquireResult.getAcquiredFeatureNames();

      // Acquired names are mapped back to Feature objects so that the OUT event and any release
      // cover only features that took a token; with features {A, B} and names {A}, only A is kept.
      Set<Feature> featuresToConsume = getFeaturesToConsume(feature);
      Set<Feature> acquiredFeatures = filterFeaturesByName(featuresToConsume, acquiredFeatureNames);

      // UNLIMITED is handled like GRANTED: a session is created, though no token is held for
      // unmanaged features.
      if (CheckOutResult.GRANTED.equals(checkOutResult) || CheckOutResult.UNLIMITED.equals(checkOutResult)) {
        log.info("Permits acquired. Check out {}", checkOutResult);

        try {
          Session session = sessionService.createNewSession(feature, sessionKey, checkOutPolicy.getLicenseConsumedBy(), acquiredFeatureNames);

          log.info("Created session {}", session);

          logService.logEvent("OUT", user, workstation, acquiredFeatures);

          return new CheckOutResultWithSettings(checkOutResult);

        } catch (Exception e) {
          // If session creation fails, the tokens just taken are returned before rethrowing, so a
          // failed checkout holds no permits.
          licenseAcquireEngine.releaseFeatures(acquiredFeatures);
          throw new RuntimeException(e);
        }

      } else if (CheckOutResult.DENIED.equals(checkOutResult)) {
        log.info("No more permits. DENIED");

        // The denial is logged against every consumed feature, not only those that were acquired.
        logService.logDenial(user, workstation, featuresToConsume, DenialReason.LimitReached);

        CheckOutResultWithSettings result = new CheckOutResultWithSettings(CheckOutResult.DENIED);
        result.setMessage("denied.by.limit");
        return result;

      }
      else{
        // Any other result from the engine is passed through unchanged, with no session created
        // and nothing logged.
        return new CheckOutResultWithSettings(checkOutResult);

      }

    } else {

      // Under workstation consumption, this user's existing session is reused. Failing that, the
      // first session on the workstation is duplicated for this user and the request is GRANTED
      // without acquiring further tokens.
      if (checkOutPolicy.isLicenseConsumedBy(LicenseConsumedBy.WORKSTATION)) {
        Optional<Session> existingUserSession = getUserSession(existing, user);

        if (existingUserSession.isPresent()) {
          return new CheckOutResultWithSettings(alreadyCheckedOut(existingUserSession.get()));

        } else {
          Session session = sessionService.duplicateSessionForOtherUser(existing.get(0), user);

          log.info("Created new workstation session, no new tokens acquired: {}", session);

          return new CheckOutResultWithSettings(CheckOutResult.GRANTED);
        }

      } else {
        // For other consumption modes, the first session found counts as the caller's.
        return new CheckOutResultWithSettings(alreadyCheckedOut(existing.get(0)));
      }
    }

  }


  /**
   * A session pending release from an earlier checkin is revived here, so a quick checkout after a
   * checkin keeps the same session instead of acquiring tokens again.
   */
  private CheckOutResult alreadyCheckedOut(Session session){
    if (session.isScheduledForRelease()) {
      log.info("Session found in pending for release. Un-releasing it.");
      sessionRuntimeEngine.unScheduleRelease(feature.getCheckInPolicy(), session);
    }

    log.info("Session already exists. ALREADY_CHECKED_OUT");
    return CheckOutResult.ALREADY_CHECKED_OUT;
  }


  private Set<Feature> filterFeaturesByName(Set<Feature> features, Set<String> featureNames) {
    return features.stream().filter(f -> featureNames.contains(f.getName())).collect(Collectors.toSet());
  }


  // Acquire semaphores
  protected AcquireResult acquireLicenseTokens(Feature feature) {
    // Only features the engine manages are sent for acquisition; with {A, B} and only B managed,
    // tokens are sought for B alone.
    log.info("Trying to acquire license for checkout policy {}.", feature.getCheckOutPolicy());

    Set<Feature> featuresToAcquire = getFeaturesToConsume(feature);
    Set<Feature> managedFeatures = new HashSet<>();

    for (Feature f: featuresToAcquire) {
      if (licenseAcquireEngine.managesFeature(f)) {
        managedFeatures.add(f);
      }
    }

    // When no feature is managed, nothing is acquired and the result is UNLIMITED, naming only the
    // main feature even if additional ones were consumed.
    if (managedFeatures.isEmpty()) {
      log.info("UNLIMITED: No Semaphores found for features {}", featuresToAcquire);
      log.debug("Semaphores: " + licenseAcquireEngine.getStatus());
      return new AcquireResult(CheckOutResult.UNLIMITED, Collections.singleton(feature.getName()));
    }

    return licenseAcquireEngine.acquireLicenseTokensForFeatures(managedFeatures);
  }


  /**
   * Returns true only when the policy enables the block and another session of the same vendor for
   * this user and workstation has a different version.
   */
  private boolean blockAnotherVersionInSuite(Feature feature, CheckOutPolicy checkOutPolicy, SessionKey sessionKey) {
    // check for blocked Products from this suite
    if (checkOutPolicy.isBlockAnotherVersionInSuite()) {
      Session session = findAnotherVersionCheckedOut(feature, sessionKey);

      if (session != null) {
        log.info("Another version in suite is already used: {}", session);
        

        return true;
      }
    }

    return false;
  }

  private Session findAnotherVersionCheckedOut(Feature feature, SessionKey sessionKey) {
    List<Session> openSessions = this.sessionService.findAllUserVendorSessions(sessionKey.getUserWorkstationKey(), feature.getVendor().getName());

    log.debug("Found {} open sessions of {}@{}", openSessions.size(), sessionKey.getUser(), sessionKey.getWorkstation());

    Session session = null;

    // A null version makes the check find nothing, so the block never applies to this feature and
    // only a warning is logged.
    String versionToRun = SessionService.detectVersion(feature, sessionKey);

    if (versionToRun != null) {
      log.debug("Comparing current version {}", versionToRun);

      for (Session existingSession : openSessions) {
        log.debug("Comparing to session with feature {} version {}", existingSession.getFeatureName(), existingSession.getFeatureVersion());

        // The first open session whose version differs is returned; with version 2 requested and
        // sessions at 2 and 3, the one at 3 blocks the checkout.
        if (!versionToRun.equals(existingSession.getFeatureVersion())) {
          session = existingSession;
          break;
        }
      }

    } else {
      log.warn("Product {} has no version but is configured to blockAnotherVersionInSuite.", feature.getName());
    }

    return session;
  }


  /**
   * The result always contains the requested feature, plus any additional features from its
   * checkout policy; a null list adds nothing and duplicates collapse in the set.
   */
  private Set<Feature> getFeaturesToConsume(Feature feature) {
    Set<Feature> featuresToAcquire = new HashSet<>();

    featuresToAcquire.add(feature);

    CheckOutPolicy checkOutPolicy = feature.getCheckOutPolicy();
    if (checkOutPolicy.getAdditionalFeaturesToConsume() != null) {
      featuresToAcquire.addAll(checkOutPolicy.getAdditionalFeaturesToConsume());
    }

    return featuresToAcquire;
  }


  /**
   * Caches the user and workstation from the key; it must be called before call or run, and the
   * instance carries one request at a time.
   */
  public CheckoutFlow with(Feature feature, SessionKey sessionKey) {
    this.feature = feature;
    this.sessionKey = sessionKey;
    this.user = sessionKey.getUser();
    this.workstation = sessionKey.getWorkstation();
    return this;
  }

  @Override
  public CheckOutResultWithSettings call() throws RuntimeException {
    return checkout();
  }

  @Override
  public void run() {
    call();
  }
}
