/*
 * Stores and edits license features and keeps a "last_modified" configuration row holding a
 * millisecond timestamp, refreshed after creates, updates and deletes so that getLastModified can
 * report when features last changed. createOrUpdateFeature loads the stored feature by primary key
 * or adopts the incoming object, checks the product limit for new ones, fills defaults, copies
 * non-empty fields, resolves both policies through reloadPolicy and saves. Name lookups ignore
 * case. mergeFromAgent only fills fields that are still null and leaves the timestamp alone.
 */
package com.solderia.shadowlm.configuration;

import com.solderia.shadowlm.DatabaseUtils;
import com.solderia.shadowlm.licensing.LicenseChecker;
import com.solderia.shadowlm.service.ShadowLMServiceException;
import com.solderia.shadowlm.session.Session;
import com.solderia.shadowlm.vendor.VendorService;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.persistence.PersistenceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
public class FeatureService {

	private static final Logger log = LoggerFactory.getLogger(FeatureService.class);

	/**
	 * Row name shared by configurationUpdated, which writes it, and getLastModified, which reads
	 * it.
	 */
	private static final String LAST_MODIFIED = "last_modified";

	@Autowired
	FeatureRepository featureRepository;

	@Autowired
	ConfigurationRepository configurationRepository;

	@Autowired
	PolicyService<CheckInPolicy> checkInPolicyService;

	@Autowired
	PolicyService<CheckOutPolicy> checkOutPolicyService;

	@Autowired
	VendorService vendorService;

	/**
	 * Optional bean; without it, new features are added with no product limit check.
	 */
	@Autowired(required=false)
	private LicenseChecker licenseChecker;

	@Transactional
	public void createOrUpdateFeatures(Set<Feature> features) throws ShadowLMServiceException {

		// Calls on this bypass the Spring proxy, so every feature runs inside this one outer
		// transaction.
		for (Feature feature : features) {
			createOrUpdateFeature(feature);
		}
	}

	@Transactional
	public void createOrUpdateFeature(Feature newFeature) throws ShadowLMServiceException {
		Feature existingFeature = null;

		// A feature with no pk is treated as new, and so is a pk that findOne cannot find, since
		// the incoming object is then saved itself.
		if (newFeature.getPk() != null) {
			existingFeature = featureRepository.findOne(newFeature.getPk());
		}
		existingFeature = checkExistingFeature(existingFeature, newFeature);

		// Defaults are only filled when null, so values already stored survive an update.
		if (existingFeature.getInterceptionType() == null) {
			existingFeature.setInterceptionType(InterceptionType.Process);
		}
		if (existingFeature.getApplicationPath() == null) {
			existingFeature.setApplicationPath(existingFeature.getName());
		}

		Integer limit = newFeature.getLimit();
		if (limit != null) {
			// Values below -1 are clamped, so -5 is stored as -1 while 0 and 10 are stored as
			// given; a null limit keeps the current one.
			if (limit < -1) {
				limit = -1;
			}
			existingFeature.setLimit(limit);
		}

		// A null or empty description, version or vendor keeps the stored value instead of
		// clearing it.
		if (!StringUtils.isEmpty(newFeature.getDescription())) {
			existingFeature.setDescription(newFeature.getDescription());
		}
		if (newFeature.getVendor() != null) {
			existingFeature.setVendor(newFeature.getVendor());
		}
		if (!StringUtils.isEmpty(newFeature.getFeatureVersion())) {
			existingFeature.setFeatureVersion(newFeature.getFeatureVersion());
		}

		// Unlike the other fields, policies are always replaced: a null or unresolvable policy
		// becomes the service default, overwriting the stored one.
		CheckInPolicy checkInPolicy = reloadPolicy(newFeature.getCheckInPolicy(), checkInPolicyService);
		existingFeature.setCheckInPolicy(checkInPolicy);

		CheckOutPolicy checkOutPolicy = reloadPolicy(newFeature.getCheckOutPolicy(), checkOutPolicyService);
		existingFeature.setCheckOutPolicy(checkOutPolicy);

		try {
			Feature updatedFeature = featureRepository.save(existingFeature);
			log.debug("Updated feature {}", updatedFeature);
			// The timestamp is bumped only after save returns, so a failed save leaves it
			// unchanged.
			configurationUpdated();

		} catch (PersistenceException e) {
			DatabaseUtils.rethrowPersistenceException(e);
		}

	}

	private void configurationUpdated() {
		// Serialises the find-then-save within this instance so two threads cannot interleave
		// creating or writing the row.
		synchronized (this) {
			Configuration lastModified = configurationRepository.findByName(LAST_MODIFIED);
			if (lastModified == null) {
				lastModified = new Configuration();
				lastModified.name = LAST_MODIFIED;
			}
			// Stored as decimal millis text, which getLastModified parses back with Long.valueOf.
			lastModified.value = String.valueOf(System.currentTimeMillis());

			configurationRepository.saveAndFlush(lastModified);
			log.debug("Configuration version updated " + lastModified.value);
		}
	}

	private synchronized Feature checkExistingFeature(Feature existingFeature, Feature newFeature) {

		// The limit check runs only when no stored feature was found.
		if (existingFeature == null) {
			existingFeature = newFeature;

			// Check if we are allowed to add a new feature.
			if (licenseChecker != null) {
				licenseChecker.checkIfProductLimitReached();
			}
		}
		return existingFeature;
	}

	/**
	 * Resolution order is pk, else name, else default; for example, a policy with no pk and name
	 * "x" is looked up by "x", and a null result falls back to getDefaultPolicy.
	 */
	private <T extends Policy> T reloadPolicy(T policy, PolicyService<T> service) {
		if (policy != null) {
			Long pk = policy.getPk();
			if (pk != null) {
				policy = service.findByPk(pk);
			}
			else {
				String name = policy.getName();
				if (name != null) {
					policy = service.findByName(name);
				}
			}
		}
		if (policy == null) {
			policy = service.getDefaultPolicy();
		}
		return policy;
	}

	/**
	 * Find the features that are in the DB
	 */
	@Transactional(readOnly = true)
	public List<Feature> getFeatures() {
		List<Feature> features = featureRepository.findAll();
		log.debug("Found {} features.", features.size());
		return features;
	}

	@Transactional(readOnly = true)
	public CheckOutPolicy getCheckOutPolicy(Feature feature) {
		Feature persistedFeature = featureRepository.findByNameIgnoreCase(feature.getName());
		CheckOutPolicy checkOutPolicy = persistedFeature.getCheckOutPolicy();
		// Touching the collection loads it while the read-only transaction is open, so callers can
		// read it afterwards.
		checkOutPolicy.getAdditionalFeaturesToConsume().size(); // we need to initialize it
		return checkOutPolicy;
	}

	@Transactional(readOnly = true)
	public CheckInPolicy getCheckInPolicy(Feature feature) {
		return getCheckInPolicy(feature.getName());
	}

	/**
	 * A name with no stored feature gets the service default, as a missing policy does.
	 */
	@Transactional(readOnly = true)
	public CheckInPolicy getCheckInPolicy(String featureName) {
		Feature persistedFeature = featureRepository.findByNameIgnoreCase(featureName);
		return persistedFeature == null ? checkInPolicyService.getDefaultPolicy() : persistedFeature.getCheckInPolicy();
	}

	@Transactional(readOnly = true)
	public Optional<Feature> findByName(String featureName) {
		// A null name returns empty without querying.
		if (featureName == null) {
			return Optional.empty();
		}

		return Optional.ofNullable(featureRepository.findByNameIgnoreCase(featureName));
	}

	@Transactional(readOnly = true)
	public Collection<Feature> findAllByNames(Collection<String> names) {

		return featureRepository.findAllByNameIn(names);
	}

	@Transactional(noRollbackFor = org.springframework.dao.EmptyResultDataAccessException.class)
	public void deleteFeature(String featureName) {
		Feature persistedFeature = featureRepository.findByNameIgnoreCase(featureName);

		if (persistedFeature != null) {
			// The catch covers all three calls, so if delete throws, the orphan cleanup and
			// timestamp update are skipped; noRollbackFor keeps the transaction committable.
			try {
				featureRepository.delete(persistedFeature);
				vendorService.deleteOrphans();
				configurationUpdated();

			} catch (EmptyResultDataAccessException e) {
				log.warn(e.getMessage(), e);
			}
		}
	}

	@Transactional
	public void deleteAll() {
		featureRepository.deleteAll();
		vendorService.deleteOrphans();
		configurationUpdated();
	}

	public boolean isReleased(Session session) {
		// A session with no end time is never reported as released.
		if (session.getEndAsLocal() == null) {
			return false;
		}
		// An unknown feature name is judged by the default check-in policy.
		return getCheckInPolicy(session.getFeatureName()).released(session.getEndAsLocal());
	}

	@Transactional
	public void mergeFromAgent(Feature f) {
		// An unknown name does nothing, and only null fields are filled, so agent data never
		// overwrites stored values.
		Feature persisted = featureRepository.findByNameIgnoreCase(f.name);
		if (persisted != null) {
			if (persisted.getApplicationPath() == null) {
				persisted.setApplicationPath(f.getApplicationPath());
			}
			if (persisted.getInterceptionType() == null) {
				persisted.setInterceptionType(f.getInterceptionType());
			}
			featureRepository.save(persisted);
		}
	}

	public Long getLastModified() {
		Configuration c = configurationRepository.findByName(LAST_MODIFIED);
		// Returns null when the row or value is missing.
		if (c != null && c.value != null) {
			return Long.valueOf(c.value);
		}
		return null;
	}

}
