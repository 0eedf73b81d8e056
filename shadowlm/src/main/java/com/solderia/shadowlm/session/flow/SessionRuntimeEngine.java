/*
 * Runs license sessions through checkout, check-in and deferred release, and keeps in memory the
 * release state that the stored sessions alone do not hold. Checkout and check-in look up the
 * configured feature, build a CheckoutFlow or CheckinFlow and run it either on the caller's thread
 * or on the task scheduler. A session scheduled for release follows its check-in policy: with
 * bucket duration NONE it gets a timed ReleaseFlow whose future is kept in releaseFutures,
 * otherwise it is put into a current or next bucket per policy name. The minute, hourly and daily
 * release methods rotate those buckets and release the sessions that were current, while
 * removeFromRuntime undoes both kinds of schedule for one session. init rebuilds limit usage,
 * timers and buckets from the stored sessions after a restart.
 */
package com.solderia.shadowlm.session.flow;

import com.solderia.shadowlm.CollectionHelper;
import com.solderia.shadowlm.configuration.BucketDuration;
import com.solderia.shadowlm.configuration.CheckInPolicy;
import com.solderia.shadowlm.configuration.CheckInPolicyService;
import com.solderia.shadowlm.configuration.CheckOutPolicy;
import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.FeatureService;
import com.solderia.shadowlm.configuration.LicenseConsumedBy;
import com.solderia.shadowlm.rules.RulesService;
import com.solderia.shadowlm.rules.dto.CheckOutResultWithSettings;
import com.solderia.shadowlm.session.Session;
import com.solderia.shadowlm.session.SessionService;
import com.solderia.shadowlm.session.dto.SessionKey;
import com.solderia.shadowlm.session.dto.UserWorkstationKey;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * This class orchestrates all checkout, checkin, delayed release and synchronization flows
 */
@Component
public class SessionRuntimeEngine {

    private static final Logger log = LoggerFactory.getLogger(SessionRuntimeEngine.class);

    /**
     * Grouping key for products that have no configured feature; synchronizeUserSessions removes
     * it from the key set, so such products are never checked in or out there.
     */
    private static final SessionKey NULL_KEY = new SessionKey();

    @Autowired
    private CheckInPolicyService checkInPolicyService;

    @Autowired
    private FeatureService featureService;

    @Autowired
    private LogService logService;

    @Autowired
    private SessionService sessionService;

    @Autowired
    private RulesService rulesService;

    @Autowired
    private ThreadPoolTaskScheduler scheduler;

    @Autowired
    private LicenseAcquireEngine licenseAcquireEngine;

    /** Locks per workstation */
    private final Map<String, Lock> workstationLocks = CollectionHelper.newConcurrentMap();

    /**
     * Per policy name, the sessions that the next rotation of that policy will release; release
     * swaps in a new map rather than clearing the old one.
     */
    private final Map<String, Map<Long, Session>> currentBuckets = CollectionHelper.newConcurrentMap();

    /**
     * Per policy name, the sessions whose delayed end falls into the following bucket; on rotation
     * this map becomes the current one and a new empty map takes its place.
     */
    private final Map<String, Map<Long, Session>> nextBuckets = CollectionHelper.newConcurrentMap();

    /**
     * Pending timed releases keyed by session pk, used only for policies with bucket duration
     * NONE; removeFromRuntime cancels and drops them.
     */
    private final Map<Long, Future<?>> releaseFutures = CollectionHelper.newConcurrentMap();

    /**
     * Restore release schedules after a restart.
     */
    public void init() {
        // Close scheduled sessions whose release time has already passed,
        // or schedule deferred release for the rest
        List<Feature> features = featureService.getFeatures();
        // Usage is counted from the stored sessions before any expired scheduled session is closed
        // below.
        reconfigureLimits(features);

        sessionService.getAllSessions().forEach(this::initializeScheduledSession);
        logService.logTimestamp();
    }

    /**
     * Initialize schedule for release.
     * Close session, if its release time has already passed.
     */
    private void initializeScheduledSession(Session session) {
        // Sessions not marked as scheduled for release are left untouched.
        if (session.isScheduledForRelease()) {
            CheckInPolicy checkInPolicy = featureService.getCheckInPolicy(session.getFeatureName());

            LocalDateTime endTime = session.getEndAsLocal();
            if (checkInPolicy.released(endTime)) {
                boolean clearTokens = true;
                // Workstation licenses can share tokens: when getSessions finds more than one
                // workstation session for this key, the session is closed without clearing tokens.
                if (session.getLicenseType().equals(LicenseConsumedBy.WORKSTATION)) {
                    List<Session> workstationSessions = sessionService.getSessions(LicenseConsumedBy.WORKSTATION, new SessionKey(session));
                    if (workstationSessions.size() > 1) {
                        // Workstation tokens are shared with other sessions, keep them
                        clearTokens = false;
                    }
                }
                sessionService.closeSession(session, clearTokens);
            } else if (checkInPolicy.getBucketDuration() == BucketDuration.NONE) {
                // Minutes left until the stored end time; toMinutes truncates, so 90 seconds left
                // gives 1, and a negative result is clamped to 0 by releaseLater.
                Duration duration = Duration.between(LocalDateTime.now(), endTime);
                int delay = (int) duration.toMinutes();
                releaseLater(session, delay);
            } else {
                // Put session back into the bucket matching its end time
                Map<Long, Session> bucket = chooseBucket(checkInPolicy, endTime);
                bucket.put(session.getPk(), session);
            }
        }
    }

    /**
     * Brings runtime structures in sync with limit configuration
     */
    public void reconfigureLimits(final Collection<Feature> features) {
        // For each given feature, counts the sessions that still hold it and passes the counts to
        // licenseAcquireEngine.
        List<Session> sessions = sessionService.getAllSessions();

        Map<Feature, Integer> usage = new HashMap<>();

        for (Feature feature : features) {
            int featureUsage = 0;

            for (Session session : sessions) {
                // A closed session still counts while it is scheduled and not yet released; other
                // closed sessions are skipped. Example: one open session and one closed pending
                // session of feature A give A a usage of 2.
                if (!session.isOpen()) {
                    if (!session.isScheduledForRelease() || featureService.isReleased(session)) {
                        continue;
                    }
                }

                // getSessionFeatures returns a set, so one session adds at most 1 to a given
                // feature's count.
                for (Feature sessionFeature : getSessionFeatures(session)) {
                    if (sessionFeature.equals(feature)) {
                        featureUsage++;
                    }
                }
            }

            usage.put(feature, featureUsage);
        }

        licenseAcquireEngine.reconfigureLimits(usage);

        log.info("Internal limit usage: " + licenseAcquireEngine.getInternalUsage());
    }

    public CheckOutResultWithSettings checkOut(SessionKey sessionKey) {
        return checkOut(sessionKey, false);
    }

    public CheckOutResultWithSettings checkOut(SessionKey sessionKey, boolean async) {
        String featureName = sessionKey.getProduct();

        Optional<Feature> maybeFeature = featureService.findByName(featureName);
        // An unknown product is not refused: the caller gets the UNLIMITED result and only an
        // error is logged.
        if (!maybeFeature.isPresent()) {
            log.error("No configuration for {}", featureName);
            return CheckOutResultWithSettings.UNLIMITED;
        }

        Feature feature = maybeFeature.get();
        CheckOutPolicy checkOutPolicy = featureService.getCheckOutPolicy(feature);
        // The resolved checkout policy is set on the feature before the flow is built with it.
        feature.setCheckOutPolicy(checkOutPolicy);

        CheckoutFlow checkoutFlow =
            new CheckoutFlow(rulesService, sessionService, this, licenseAcquireEngine, logService)
            .with(feature, sessionKey);

        // In async mode the flow runs on the scheduler's pool and null is returned, so callers
        // passing true get no result.
        if (async) {
            scheduler.execute(checkoutFlow);
            return null;
        } else {
            // The flow runs on the caller's thread and its result is returned.
            return checkoutFlow.call();
        }
    }

    public void checkIn(SessionKey sessionKey) {
        checkIn(sessionKey, false);
    }

    public void checkIn(SessionKey sessionKey, boolean async) {
        String productCode = sessionKey.getProduct();

        // An unknown product checks nothing in; only the error below is logged.
        Optional<Feature> maybeFeature = featureService.findByName(productCode);

        maybeFeature.ifPresent(feature -> {
            CheckinFlow checkinFlow = new CheckinFlow(sessionService, this, licenseAcquireEngine, logService).with(feature, sessionKey);

            // Async check-in hands the flow to the scheduler; otherwise it runs on the caller's
            // thread before this method returns.
            if (async) {
                scheduler.execute(checkinFlow);
            } else {
                checkinFlow.run();
            }
        });

        if (!maybeFeature.isPresent()) {
            log.error("No configuration for {}", productCode);
        }
    }

    /**
     * Compares the product names of the user's sessions on this workstation with the reported
     * names. Example: known {A, B}, reported [B, C] gives an async check-in of A and an async
     * checkout of C; B is left alone.
     */
    @Deprecated
    public void synchronizeUserSessions(String user, String workstation, List<String> consumedLicenses) {
        log.info("Synchronize current consumptions for {}@{}", user, workstation);

        // Sessions that share a feature name (e.g. two processes) count once.
        Map<String, Session> openSessions = sessionService
            .findAllUserSessions(workstation, user)
            .stream()
            .collect(Collectors.toMap(Session::getFeatureName, s -> s, (first, second) -> first));

        log.info("Check in all licenses no longer consumed");
        openSessions.keySet().stream()
            .filter(product -> !consumedLicenses.contains(product))
            .forEach(product -> checkIn(new SessionKey(product, user, workstation), true));

        log.info("Check out licenses were not consumed before");
        consumedLicenses.stream()
            .filter(product -> !openSessions.containsKey(product))
            .forEach(product -> checkOut(new SessionKey(product, user, workstation), true));
    }


    /**
     * Trigger check-in/check-out of sessions to reach specific state
     * @param userWorkstationKey
     * @param reportedSessions
     */
    @Async
    public void synchronizeUserSessions(UserWorkstationKey userWorkstationKey, Collection<SessionKey> reportedSessions) {
        // With the Spring proxy and async support active, the caller returns before this work
        // runs. Stored sessions and reported keys are grouped by the feature's grouping key and
        // each group is compared as a whole.
        log.debug("Synchronize current consumptions for {}", userWorkstationKey);
        if (log.isDebugEnabled()) {
            log.debug("Reported sessions: {}", reportedSessions);
        }

        // find sessions for the specified user
        Map<SessionKey, Set<Session>> knownSessionsByFeature = userWorkstationKey == null
                                                                    ? Collections.emptyMap()
                                                                    : sessionService.findAllUserSessions(userWorkstationKey)
                                                                                .stream()
                                                                                .collect(Collectors.groupingBy(s -> toGroupingKey(s.getSessionKey()), Collectors.toSet()));
        // group reported sessions into the same bucket as actual sessions
        Map<SessionKey, Set<SessionKey>> reportedSessionsByFeature = reportedSessions.stream()
                .collect(Collectors.groupingBy(s -> toGroupingKey(s), Collectors.toSet()));
        // retrieve session buckets for which we need to sync session list
        Set<SessionKey> groupingKeys = join(knownSessionsByFeature.keySet(), reportedSessionsByFeature.keySet());
        // Unconfigured products all map to NULL_KEY, so removing it skips them.
        groupingKeys.remove(NULL_KEY);
        for (SessionKey sessionKey : groupingKeys) {
            // One side may be null when a group exists only in stored or only in reported
            // sessions; synchronizeSessions handles that.
            synchronizeSessions(knownSessionsByFeature.get(sessionKey), reportedSessionsByFeature.get(sessionKey));
        }
    }

    private SessionKey toGroupingKey(SessionKey sessionKey) {
        // The feature decides how a key is grouped; a product without a feature maps to NULL_KEY.
        return featureService.findByName(sessionKey.getProduct()).map(f -> f.toGroupingKey(sessionKey)).orElse(NULL_KEY);
    }

    /**
     * Simple join of two sets
     */
    private <T> Set<T> join(Set<T> set1, Set<T> set2) {
        // A new set is built, so neither input set is changed.
        HashSet<T> result = new HashSet<>(set1);
        result.addAll(set2);
        return result;
    }

    /**
     * Try to reach the same state of checked out sessions for known sessions and reported sessions.
     * If both sessions lists are not empty, nothing will be done, because we are already in sync.
     */
    private void synchronizeSessions(Set<Session> knownSessions, Set<SessionKey> reportedSessions) {
        // Works per group only: no reported keys means every known session is checked in, no known
        // sessions means every reported key is checked out. If both are present nothing happens,
        // even when their members differ, e.g. known {s1, s2} and reported {k1}.
        if (reportedSessions == null || reportedSessions.isEmpty()) {
            for (Session session : knownSessions) {
                checkIn(session.getSessionKey(), true);
            }
        } else if (knownSessions == null || knownSessions.isEmpty()) {
            for (SessionKey sessionKey : reportedSessions) {
                checkOut(sessionKey, true);
            }
        }
    }

    /**
     * Checks-in all user sessions for the given workstation.
     */
    public void checkInAllUserSessions(String user, String workstation, boolean useSuspensionPolicy) {
        // Sessions whose feature is not configured are skipped.
        List<Session> userSessions = sessionService.findAllUserSessions(workstation, user);
        for (Session session : userSessions) {
            Optional<Feature> maybeFeature = featureService.findByName(session.getFeatureName());
            if (!maybeFeature.isPresent()) {
                continue;
            }

            Feature feature = maybeFeature.get();
            CheckInPolicy policy = featureService.getCheckInPolicy(feature);

            // With useSuspensionPolicy set, only features whose check-in policy releases on
            // suspension are checked in.
            if (useSuspensionPolicy && !policy.isCheckInOnSuspension()) {
                // Skip user session - policy does not release on suspension
                log.info("{} is not configured to be released on suspension {}", feature.getName(), policy.getName());
                continue;
            }

            // The key carries the session's process id, so the check-in targets this process's
            // session.
            SessionKey sessionKey = new SessionKey(feature.getName(), session.getUser(), session.getWorkstation(), session.getProcessId());
            checkIn(sessionKey, true);
        }
    }

    public void scheduleForRelease(CheckInPolicy checkInPolicy, Session session) {
        // The bucket name is stored with the session, so that removeFromRuntime finds its bucket.
        session.setBucketName(checkInPolicy.getBucketDuration() == BucketDuration.NONE ? null : checkInPolicy.getName());
        // The session returned by the service is the one scheduled below.
        session = sessionService.markAsScheduledForRelease(session);

        if (checkInPolicy.getBucketDuration() == BucketDuration.NONE) {
            // A missing delay counts as 0, which makes releaseLater schedule the release for the
            // current time.
            int delay = checkInPolicy.getReleaseDelayMinutes() != null ? checkInPolicy.getReleaseDelayMinutes() : 0;
            releaseLater(session, delay);
        } else {
            releaseThroughBucket(checkInPolicy, session);
        }
    }

    Set<Feature> getSessionFeatures(Session session) {
        // Feature names with no configured feature are dropped; duplicates collapse into one set
        // entry.
        return sessionService.getAllFeatureNames(session)
                .stream()
                .map(featureService::findByName)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toSet());
    }

    public void removeFromRuntime(Session session) {
        // Cancel deferred release
        Future<?> future = releaseFutures.remove(session.getPk());
        if (future != null) {
            // cancel(false) does not interrupt a release that has already started.
            future.cancel(false);
            log.debug("Removed session {} from scheduler.", session);
        }

        // Remove session from bucket
        if (session.getBucketName() != null) {
            // Both buckets are checked because chooseBucket may have put the session into either
            // one; getBucket creates an empty map when none exists.
            unreleaseFromBucket(session.getPk(), getCurrentBucket(session.getBucketName()));
            unreleaseFromBucket(session.getPk(), getNextBucket(session.getBucketName()));
        }
    }

    private void releaseThroughBucket(CheckInPolicy checkInPolicy, Session checkedIn) {
        // The current time stands in as session end, since this runs at check-in.
        Map<Long, Session> bucket = chooseBucket(checkInPolicy, LocalDateTime.now());

        // Remember bucket to schedule release
        bucket.put(checkedIn.getPk(), checkedIn);
        log.debug("Schedule for release session {} through bucket: {} ", checkedIn, checkInPolicy);
    }

    private void releaseLater(Session session, int minutes) {
        // Zero or negative delays are scheduled for now. Example: 5 gives a release time 5 minutes
        // after this call.
        if (minutes <= 0) {
            minutes = 0;
        }

        log.debug("Scheduling {} for release in {} mins.", session, minutes);

        Calendar releaseTime = Calendar.getInstance();
        releaseTime.add(Calendar.MINUTE, minutes);

        ReleaseFlow flow = new ReleaseFlow(sessionService, this, licenseAcquireEngine, logService).with(session);
        Future<?> future = scheduler.schedule(flow, releaseTime.getTime());

        // Keyed by pk so removeFromRuntime can cancel the timer later.
        releaseFutures.put(session.getPk(), future);
    }

    public void releaseEveryMinute() {
        logService.logTimestamp();
        // Rotates the buckets of every policy with minute buckets.
        checkInPolicyService.getPolicies(BucketDuration.MINUTE).forEach(this::release);
    }

    public void releaseHourly() {
        logService.logTimestamp();
        // Rotates the buckets of every policy with hour buckets.
        checkInPolicyService.getPolicies(BucketDuration.HOUR).forEach(this::release);
    }

    public void releaseDaily() {
        // Rotates the buckets of every policy with day buckets.
        checkInPolicyService.getPolicies(BucketDuration.DAY).forEach(this::release);
    }

    private void release(CheckInPolicy checkInPolicy) {
        String policy = checkInPolicy.getName();
        Map<Long, Session> currentBucket = getCurrentBucket(policy);
        Map<Long, Session> nextBucket = getNextBucket(policy);

        log.debug("Switch to next bucket.");
        // Next becomes current and a fresh next is installed before releasing, so sessions added
        // from now on wait for the following rotation. Example: A in current and B in next at
        // rotation, A is released now and B on the next rotation.
        currentBuckets.put(policy, nextBucket);
        nextBuckets.put(policy, CollectionHelper.newConcurrentMap());

        releaseBucket(currentBucket);
    }

    private void releaseBucket(Map<Long, Session> bucket) {
        // Each session gets its own ReleaseFlow task; the old map is no longer referenced by
        // currentBuckets after the swap.
        bucket
            .entrySet()
            .forEach(entry -> scheduler.execute(new ReleaseFlow(sessionService, this, licenseAcquireEngine, logService).with(entry.getValue())));
    }

    public void unScheduleRelease(CheckInPolicy checkInPolicy, Session session) {
        // Runtime timers and bucket entries are dropped before the session is stored as
        // unscheduled.
        removeFromRuntime(session);

        Session updatedSession = sessionService.markAsUnscheduledForRelease(session);
        log.debug("Unscheduled session {}.", updatedSession);
    }

    private void unreleaseFromBucket(Long sessionPk, Map<Long, Session> bucket) {
        // A null bucket means there is nothing to remove.
        if (bucket == null) {
            return;
        }

        Session session = bucket.remove(sessionPk);
        if (session != null) {
            log.info("Removed session {} from bucket.", session);
        }
    }

    private Map<Long, Session> chooseBucket(CheckInPolicy checkInPolicy, LocalDateTime sessionEnd) {
        String policy = checkInPolicy.getName();

        // A missing delay counts as 0, as in scheduleForRelease.
        int delay = checkInPolicy.getReleaseDelayMinutes() != null ? checkInPolicy.getReleaseDelayMinutes() : 0;
        // Without a delay the session always joins the current bucket.
        if (delay == 0) {
            // No delay: release with the current bucket
            return getCurrentBucket(policy);
        }

        LocalDateTime adjusted = sessionEnd.plus(delay, ChronoUnit.MINUTES);
        // The bucket duration decides whether end and end plus delay fall into one bucket.
        // Example: end 10:45 with delay 30 gives 11:15; if sameBucket reports different buckets,
        // the session goes to the next bucket.
        boolean sameBucket = checkInPolicy.getBucketDuration().sameBucket(sessionEnd, adjusted);

        if (log.isDebugEnabled()) {
            log.debug(sameBucket ? "Checked in. To be released in current bucket." :
                            String.format("Checked in. To be released in the next bucket (%s minutes adjustment).", delay));
        }

        return sameBucket ? getCurrentBucket(policy) : getNextBucket(policy);
    }

    private Map<Long, Session> getNextBucket(String policy) {
        return getBucket(policy, nextBuckets);
    }

    private Map<Long, Session> getCurrentBucket(String policy) {
        return getBucket(policy, currentBuckets);
    }

    private static final Object GLOBAL_BUCKET_CREATION_LOCK = new Object();

    /**
     * Creates a missing bucket under one lock shared by both maps and all policies, checking again
     * inside it so concurrent callers do not each install a map. The final get returns whichever
     * map is installed, so the result is never null.
     */
    private Map<Long, Session> getBucket(String policy, Map<String, Map<Long, Session>> bucketMap) {
        Map<Long, Session> bucket = bucketMap.get(policy);
        if (bucket == null) {
            synchronized (GLOBAL_BUCKET_CREATION_LOCK) {
                if (bucketMap.get(policy) == null) {
                    bucket = CollectionHelper.newConcurrentMap();
                    bucketMap.put(policy, bucket);
                }
            }
        }
        return bucketMap.get(policy);
    }

    public void setScheduler(ThreadPoolTaskScheduler scheduler) {
        // Flows started after this call run on the given scheduler.
        this.scheduler = scheduler;
    }

    public void cleanupRuntimeResourcesForTests() {
        // Empties the buckets of all policies and resets the limit usage to no features.
        currentBuckets.clear();
        nextBuckets.clear();
        licenseAcquireEngine.reconfigureLimits(Collections.emptyMap());
    }

    private static final Object GLOBAL_WORKSTATION_LOCK = new Object();

    /**
     * Returns the lock of the given workstation, creating it on first use
     */
    Lock getWorkstationLock(final String workstation) {
        // Same double-checked creation as getBucket: one ReentrantLock per workstation name,
        // created on first request and kept afterwards. Package-private, so only code in this
        // package obtains these locks.
        Lock workstationLock = workstationLocks.get(workstation);
        if (workstationLock == null) {
            synchronized (GLOBAL_WORKSTATION_LOCK) {
                if (workstationLocks.get(workstation) == null) {
                    workstationLocks.put(workstation, new ReentrantLock());
                }
            }
        }
        return workstationLocks.get(workstation);
    }
}
