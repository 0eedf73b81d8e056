/*
 * Manages check-out policies through their repository and the feature repository. getDefaultPolicy
 * finds the policy named Default and creates it on first use. createOrUpdate copies an incoming
 * policy onto the stored row with the same pk, or onto a fresh default, and swaps its extra
 * features for stored ones looked up by name. deletePolicy removes policies one id at a time. Both
 * bulk methods keep going past single failures and report all failed names in one
 * ShadowLMServiceException.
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
public class CheckOutPolicyService implements PolicyService<CheckOutPolicy> {
    private static final Logger log = LoggerFactory.getLogger(CheckOutPolicyService.class);

    @Autowired
    private FeatureRepository featureRepository;

    @Autowired
    private CheckOutPolicyRepository checkOutPolicyRepository;

    @Override
    @Transactional
    public CheckOutPolicy getDefaultPolicy() {
        CheckOutPolicy checkOutPolicy = checkOutPolicyRepository.findByName("Default");
        // Created lazily by the first caller that finds none; saveAndFlush returns the stored
        // instance carrying its generated pk.
        if (checkOutPolicy == null) {
            log.info("Default policy is not found. Need to create it.");
            checkOutPolicy = CheckOutPolicyService.buildDefaultPolicy();
            checkOutPolicy.setName("Default");
            checkOutPolicy = checkOutPolicyRepository.saveAndFlush(checkOutPolicy);
        }
        return checkOutPolicy;
    }

    /**
     * Returns an unnamed, unsaved policy; getDefaultPolicy names it, and createOrUpdate uses it as
     * the base for a policy with no stored row.
     */
    public static CheckOutPolicy buildDefaultPolicy() {
        CheckOutPolicy checkOutPolicy = new CheckOutPolicy();
        checkOutPolicy.setLicenseConsumedBy(LicenseConsumedBy.USER_AT_WORKSTATION);
        checkOutPolicy.setBlockAnotherVersionInSuite(false);
        return checkOutPolicy;
    }

    /**
     * Each delete runs and is flushed in a transaction of its own, so a constraint error is tied
     * to that id and undoes no other deletion. The names of failed policies are collected and
     * reported once, after all ids have been tried.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public void deletePolicy(List<Long> ids) throws ShadowLMServiceException {
        Set<String> failed = new HashSet<>();
        for (Long id : ids) {
            // Read before deleting so the name is still available for the error report if the
            // delete fails.
            CheckOutPolicy policy = checkOutPolicyRepository.findOne(id);
            try {
                checkOutPolicyRepository.delete(id);
                // Flushing here makes a constraint error, such as rows still referencing the
                // policy, surface inside this try rather than later.
                checkOutPolicyRepository.flush();
            } catch (EmptyResultDataAccessException e) {
                // An id with no row counts as already gone: it is logged as a warning and not
                // reported as failed.
                log.warn(e.getMessage(), e);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                failed.add(policy.getName());
            }
        }
        // Example: for ids 1, 2 and 3, where 2 has no row and 3 is still referenced, 1 is deleted,
        // 2 gets a warning, and the exception names only policy 3.
        if (failed.size() > 0) {
            throw new ShadowLMServiceException(String.format("Failed to delete policies: %s, might still be assigned to some Products.", failed));
        }
    }

    @Transactional(readOnly = true)
    public List<CheckOutPolicy> findAll() {
        return checkOutPolicyRepository.findAll();
    }

    @Override
    @Transactional(readOnly = true)
    public CheckOutPolicy findByPk(Long pk) {
        return checkOutPolicyRepository.findOne(pk);
    }

    @Override
    @Transactional(readOnly = true)
    public CheckOutPolicy findByName(String name) {
        return checkOutPolicyRepository.findByName(name);
    }

    @Transactional
    public void deleteAll() {

        checkOutPolicyRepository.deleteAll();
    }

    @Transactional
    public void createOrUpdate(Collection<CheckOutPolicy> newPolicies) throws ShadowLMServiceException {
        Set<String> failedPolicies = new HashSet<>();
        // A rejected policy does not stop the rest; its name is collected and reported with the
        // others at the end.
        for (CheckOutPolicy newPolicy : newPolicies) {
            try {
                createOrUpdate(newPolicy);
            } catch (ShadowLMServiceException ex) {
                failedPolicies.add(newPolicy.getName());
            }
        }
        if (failedPolicies.size() > 0) {
            throw new ShadowLMServiceException(String.format("Failed to save policies: %s, because Packages and Features linked to them have already assigned different policy.", failedPolicies));
        }
    }

    @Transactional
    public void createOrUpdate(CheckOutPolicy newPolicy) throws ShadowLMServiceException {
        log.debug("Updating checkout policy {}", newPolicy);
        CheckOutPolicy persisted = null;
        // A null pk, or a pk with no stored row, means the policy is built from buildDefaultPolicy
        // instead of updated.
        if (newPolicy.getPk() != null) {
            persisted = checkOutPolicyRepository.findOne(newPolicy.getPk());
        }

        if (persisted == null) {
            persisted = CheckOutPolicyService.buildDefaultPolicy();
        }
        // A null feature set leaves the stored extra features untouched, while an empty set
        // removes them all.
        if (newPolicy.getAdditionalFeaturesToConsume() != null) {
            Set<Feature> newFeatures = new HashSet<>();
            for (Feature feature : newPolicy.getAdditionalFeaturesToConsume()) {
                // Matched by name ignoring case; names with no stored feature are skipped without
                // error.
                Feature persistedFeature = featureRepository.findByNameIgnoreCase(feature.getName());
                if (persistedFeature != null) {
                    // For a policy without a pk, the last test never matches, so it accepts only
                    // features with no policy or the Default policy.
                    if (persistedFeature.getCheckOutPolicy() == null
                            || persistedFeature.getCheckOutPolicy().getName().equals("Default")
                            || persistedFeature.getCheckOutPolicy().getPk().equals(persisted.getPk())) {
                        // A feature may be consumed if it has no policy, the default policy, or this very policy
                        newFeatures.add(persistedFeature);
                    } else {
                        // Thrown before any field of persisted is changed, so the stored policy
                        // keeps its old values.
                        throw new ShadowLMServiceException(String.format("Failed to save policy: %s, because Packages and Features linked to them have already assigned different policy.", persisted.getName()));
                    }
                }
            }
            // The links on this owning side are rewritten to exactly newFeatures when saved.
            persisted.getAdditionalFeaturesToConsume().clear();
            persisted.setAdditionalFeaturesToConsume(newFeatures);
        }
        // A null name or consumer keeps the stored value, but the primitive blocking flag is
        // always copied.
        if (newPolicy.getName() != null) {
            persisted.setName(newPolicy.getName());
        }
        persisted.setBlockAnotherVersionInSuite(newPolicy.isBlockAnotherVersionInSuite());
        if (newPolicy.getLicenseConsumedBy() != null) {
            persisted.setLicenseConsumedBy(newPolicy.getLicenseConsumedBy());
        }
        try {
            // Flushing now makes database errors appear here as PersistenceException, which goes
            // to DatabaseUtils.rethrowPersistenceException.
            checkOutPolicyRepository.saveAndFlush(persisted);
        } catch (PersistenceException e) {
            DatabaseUtils.rethrowPersistenceException(e);
        }
    }

}
