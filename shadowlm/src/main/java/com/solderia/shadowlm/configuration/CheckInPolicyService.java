/*
 * Manages check-in policies through the repository. It supplies the policy named Default and
 * creates it on demand, merges partial updates onto stored or default-built policies, and looks
 * policies up and deletes them. In createOrUpdate, a null field on the incoming policy means the
 * current value is kept, and a missing or unknown pk means the merge starts from the defaults of
 * buildDefaultPolicy. Reads run in read-only transactions. deletePolicy runs outside any
 * transaction, so each repository delete commits on its own.
 */
package com.solderia.shadowlm.configuration;

import com.solderia.shadowlm.DatabaseUtils;
import com.solderia.shadowlm.service.ShadowLMServiceException;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CheckInPolicyService implements PolicyService<CheckInPolicy> {

    private static final Logger log = LoggerFactory.getLogger(CheckInPolicyService.class);

    @Autowired
    CheckInPolicyRepository checkInPolicyRepository;

    @Override
    @Transactional
    public CheckInPolicy getDefaultPolicy() {
        // The name is the only key for the default policy. If the stored Default is renamed, a
        // fresh one is created on the next call.
        CheckInPolicy checkInPolicy = checkInPolicyRepository.findByName("Default");
        if (checkInPolicy == null) {
            log.info("Default policy is not found. Need to create it.");
            checkInPolicy = buildDefaultPolicy();
            checkInPolicy.setName("Default");
            // The instance returned by saveAndFlush is kept rather than the built one, so the
            // caller gets the saved entity with its generated pk.
            checkInPolicy = checkInPolicyRepository.saveAndFlush(checkInPolicy);
        }
        return checkInPolicy;
    }

    /**
     * Static so it can be used without the service. It leaves the name null for the caller to set.
     * The defaults are a timeout of 5, no bucketing, a release delay of 0 and no check-in on
     * suspension.
     */
    public static CheckInPolicy buildDefaultPolicy() {
        CheckInPolicy checkInPolicy;
        checkInPolicy = new CheckInPolicy();
        checkInPolicy.setTimeout(5);
        checkInPolicy.setBucketDuration(BucketDuration.NONE);
        checkInPolicy.setReleaseDelayMinutes(0);
        checkInPolicy.setCheckInOnSuspension(false);
        return checkInPolicy;
    }

    @Transactional
    public void createOrUpdate(Collection<CheckInPolicy> newPolicies) {
        for (CheckInPolicy newPolicy : newPolicies) {
            createOrUpdate(newPolicy);
        }
    }

    @Transactional
    public void createOrUpdate(CheckInPolicy newPolicy) {
        log.debug("Updating checkin policy {}", newPolicy);
        CheckInPolicy persisted = null;
        if (newPolicy.getPk() != null) {
            // An unknown pk yields null here and falls through to a new default-built policy, so
            // the incoming pk is not carried over and a new row is inserted.
            persisted = checkInPolicyRepository.findOne(newPolicy.getPk());
        }
        if (persisted == null) {
            persisted = buildDefaultPolicy();
        }
        if (newPolicy.getName() != null) {
            persisted.setName(newPolicy.getName());
        }
        if (newPolicy.isCheckInOnSuspension() != null) {
            persisted.setCheckInOnSuspension(newPolicy.isCheckInOnSuspension());
        }
        if (newPolicy.getBucketDuration() != null) {
            persisted.setBucketDuration(newPolicy.getBucketDuration());
        }
        // Negative delays are clamped to 0, so -15 is stored as 0. A null delay leaves the stored
        // value unchanged.
        Integer releaseDelayMinutes = newPolicy.getReleaseDelayMinutes();
        if (releaseDelayMinutes != null) {
            if (releaseDelayMinutes < 0){
                releaseDelayMinutes = 0;
            }
            persisted.setReleaseDelayMinutes(releaseDelayMinutes);
        }
        // Timeouts below 2 are raised to 2: a value of 0 or 1 is stored as 2, while 5 is kept as
        // 5.
        Integer timeout = newPolicy.getTimeout();
        if (timeout != null) {
            if (timeout < 2){
                timeout = 2;
            }
            persisted.setTimeout(timeout);
        }
        // Flushing here makes constraint violations surface inside this try block rather than at
        // commit, where the catch could not see them.
        try {
            checkInPolicyRepository.saveAndFlush(persisted);
        } catch (PersistenceException e) {
            // DatabaseUtils rethrows it, a constraint violation found in its causes as itself.
            DatabaseUtils.rethrowPersistenceException(e);
        }
    }

    @Transactional(readOnly = true)
    public Collection<CheckInPolicy> getPolicies(BucketDuration bucketDuration) {
        return checkInPolicyRepository.getByBucketDuration(bucketDuration);
    }


    /**
     * Every id is attempted, and the names of failures are collected, so one undeletable policy
     * does not stop the rest. Each delete runs in a transaction of its own, so neither a missing
     * row nor a failed delete undoes deletions already made.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void deletePolicy(List<Long> ids) throws ShadowLMServiceException {
        Set<String> failed = new HashSet<>();
        for (Long id : ids) {
            // The policy is loaded before the delete so its name is still available for the
            // failure message.
            CheckInPolicy policy = checkInPolicyRepository.findOne(id);
            try {
                checkInPolicyRepository.delete(id);
                // Flushing at once makes a failed delete surface for this id, inside this try
                // block.
                checkInPolicyRepository.flush();
            } catch (EmptyResultDataAccessException e) {
                // A missing row is only logged and is not counted as a failure.
                log.warn(e.getMessage(), e);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                failed.add(policy.getName());
            }
        }
        // Failures are reported together after the loop. The set drops duplicate names, so two
        // failed policies that share a name appear once in the message.
        if (failed.size() > 0) {
            throw new ShadowLMServiceException(String.format("Failed to delete policies: %s, might still be assigned to some Products.", failed));
        }
    }

    @Transactional(readOnly = true)
    public List<CheckInPolicy> findAll() {
        return checkInPolicyRepository.findAll();
    }

    @Override
    @Transactional(readOnly = true)
    public CheckInPolicy findByPk(Long pk) {
        return checkInPolicyRepository.findOne(pk);
    }

    @Override
    @Transactional(readOnly = true)
    public CheckInPolicy findByName(String name) {
        return checkInPolicyRepository.findByName(name);
    }

    /**
     * Removes every policy, including Default, which getDefaultPolicy recreates on its next call.
     */
    @Transactional
    public void deleteAll() {
        checkInPolicyRepository.deleteAll();
    }
}
