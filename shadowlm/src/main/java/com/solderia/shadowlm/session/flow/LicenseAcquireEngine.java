/*
 * Limits concurrent license checkouts per feature by keeping one LimitedSemaphore per feature name
 * in a map that is rebuilt, not edited, whenever limits change. reconfigureLimits holds the write
 * lock while it builds the new map and carries each feature's consumption over. Acquire, release
 * and query calls hold the read lock, so they run together but never during a rebuild. A checkout
 * takes one permit from each requested feature's semaphore on an all-or-nothing basis, and
 * features without a semaphore are passed over.
 */
package com.solderia.shadowlm.session.flow;

import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.session.dto.CheckOutResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LicenseAcquireEngine {
    private static final Logger log = LoggerFactory.getLogger(LicenseAcquireEngine.class);

    /**
     * Replaced as a whole under the write lock and wrapped as unmodifiable, so readers only ever
     * see a complete map; volatile makes the new reference visible to every thread.
     */
    private volatile Map<String, LimitedSemaphore> licenseLimiter = Collections.emptyMap();
    private final ReadWriteLock acquireLock = new ReentrantReadWriteLock();

    public void reconfigureLimits(Map<Feature, Integer> allUsage)  {
        Lock writeLock = acquireLock.writeLock();
        try {
            writeLock.lock();

            log.info("Reconfiguring limits and usage for new configuration: " + allUsage);

            Map<String, LimitedSemaphore> limiters = new HashMap<>();
            for (Map.Entry<Feature, Integer> featureUsage : allUsage.entrySet()) {
                Feature feature = featureUsage.getKey();
                Integer usage = featureUsage.getValue();
                int limit = feature.getLimit();

                // A limit of 0 yields a semaphore with no permits, so every checkout of that
                // feature is denied; a negative limit leaves the feature out of the map, so it is
                // unmanaged.
                if (limit>=0) {
                    LimitedSemaphore newSemaphore = new LimitedSemaphore(limit);
                    limiters.put(feature.getName(), newSemaphore);
                    LimitedSemaphore oldSemaphore = licenseLimiter.get(feature.getName());
                    if (oldSemaphore != null) {
                        int consumed = oldSemaphore.usage();
                        log.debug("Transfer current consumption ({}) for {} ({})", consumed, feature.getName(), feature.getDescription());
                        // take the higher of current and reported usage, capped at the new limit
                        newSemaphore.tryAcquire(Math.min(Math.max(consumed, usage), limit));
                    } else {
                        // Example: a new feature with limit 10 and reported usage 12 starts with
                        // all 10 permits taken; a fresh semaphore has enough permits, so this
                        // tryAcquire succeeds.
                        newSemaphore.tryAcquire(Math.min(usage, limit));
                    }
                } else {
                    log.info("Negative limit set for {} ( {} )", feature.getName(), feature.getDescription());
                }
            }
            // Features missing from allUsage drop out of the new map, and their earlier
            // consumption is discarded.
            licenseLimiter = Collections.unmodifiableMap(limiters);
        } finally {
            writeLock.unlock();
        }
    }

    public AcquireResult acquireLicenseTokensForFeatures(Set<Feature> featuresToAcquire)  {
        Lock readLock = acquireLock.readLock();
        try {
            readLock.lock();
            log.debug("Consuming licenses for features: {}", featuresToAcquire);

            Set<Semaphore> semaphoresToAcquire = new HashSet<>();
            Set<String> featureNames = new HashSet<>();

            // semaphore() takes the read lock again, which the reentrant lock allows for a thread
            // already holding it; using sets means features sharing a name cost one permit.
            featureNames.addAll(featuresToAcquire.stream().filter(f -> semaphore(f.getName()).isPresent()).map(Feature::getName).collect(Collectors.toSet()));
            semaphoresToAcquire.addAll(featureNames.stream().map(name -> semaphore(name).get()).collect(Collectors.toSet()));

            log.info("Consuming licenses for semaphores: {}", semaphoresToAcquire);

            Set<Semaphore> acquiredSemaphores = new HashSet<>();
            for (Semaphore semToAcquire : semaphoresToAcquire) {
                // tryAcquire does not block, so a feature at its limit ends the loop at once
                // instead of waiting.
                if (semToAcquire.tryAcquire()) {
                    acquiredSemaphores.add(semToAcquire);
                } else  {
                    break;
                }
            }

            // Rollback: with three semaphores where the second fails, only the first was taken, it
            // is released, and the result is DENIED with no permits held.
            if (acquiredSemaphores.size() < semaphoresToAcquire.size()) {
                for (Semaphore s : acquiredSemaphores) s.release();
                log.info("Failed to acquire all semaphores {}", semaphoresToAcquire);
                return new AcquireResult(CheckOutResult.DENIED);
            }

            log.info("Acquired semaphore and related features {}", acquiredSemaphores);
            // Only managed feature names are reported, so requested features without a semaphore
            // are absent from the granted set.
            return new AcquireResult(CheckOutResult.GRANTED, featureNames);

        } finally {
            readLock.unlock();
        }
    }

    /**
     * Returns one permit per managed feature; LimitedSemaphore.release never raises available
     * permits above the limit, so a repeated release cannot create extra capacity.
     */
    public void releaseFeatures(Set<Feature> features) {
        Lock readLock = acquireLock.readLock();
        try {
            readLock.lock();

            for (Feature feature: features) {
                semaphore(feature.getName()).ifPresent(Semaphore::release);
            }
        } finally {
            readLock.unlock();
        }
    }

    public boolean managesFeature(Feature feature) {
        Lock readLock = acquireLock.readLock();
        try {
            readLock.lock();
            LimitedSemaphore semaphore = licenseLimiter.get(feature.getName());
            if (semaphore == null) return false;
            log.debug("Semaphore has {}  permits for {}", semaphore.availablePermits(), feature);
            return true;
        } finally {
            readLock.unlock();
        }
    }

    private Optional<Semaphore> semaphore(String featureName) {
        Lock readLock = acquireLock.readLock();
        try {
            readLock.lock();
            return Optional.ofNullable(licenseLimiter.get(featureName));
        } finally {
            readLock.unlock();
        }
    }

    /**
     * The list is a fresh copy, but its semaphores are the live ones and keep changing.
     */
    public List<LimitedSemaphore> getStatus() {
        Lock readLock = acquireLock.readLock();
        try {
            readLock.lock();
            return new ArrayList<>(licenseLimiter.values());
        } finally {
            readLock.unlock();
        }
    }

    public String getInternalUsage() {
        Lock readLock = acquireLock.readLock();
        try {
            readLock.lock();
            return licenseLimiter.toString();
        } finally {
            readLock.unlock();
        }
    }

}
