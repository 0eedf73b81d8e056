/*
 * Keeps the local MonitoredByServer table in step with a set supplied for one vendor, and answers
 * whether a user and workstation pair is monitored for a vendor.
 */
package com.solderia.shadowlm.session.filter;

import com.solderia.shadowlm.vendor.Vendor;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * MonitoredByServerService
 */
@Service
public class MonitoredByServerService {

	@Autowired
	private MonitoredByServerRepository monitoredByServerRepository;

	@Transactional
	public void synchronizeWithSoldeRia(String vendor, Set<MonitoredByServer> monitored) {
		// The set difference in both directions relies on MonitoredByServer equals and hashCode:
		// with local {a, b} and incoming {b, c}, a is deleted, c is saved and b is left untouched.
		Set<MonitoredByServer> cachedLocally = monitoredByServerRepository.findByVendor(vendor);
		Set<MonitoredByServer> deleted = new HashSet<>(cachedLocally);
		deleted.removeAll(monitored);

		Set<MonitoredByServer> created = new HashSet<>(monitored);
		created.removeAll(cachedLocally);

		// Deletes and saves share one transaction, so a runtime failure in either rolls both back.
		monitoredByServerRepository.delete(deleted);
		monitoredByServerRepository.save(created);
	}

	@Transactional
	public void deleteByVendor(Vendor vendor) {
		monitoredByServerRepository.deleteByVendor(vendor.getName());
	}

	/**
	 * All three fields are matched ignoring case, so user "Bob" matches a stored "bob".
	 */
	@Transactional(readOnly = false)
	public boolean isAlreadyMonitored(String user, String workstation, String vendor) {
		return monitoredByServerRepository
				.existsByVendorIgnoreCaseAndUserIgnoreCaseAndWorkstationIgnoreCase(vendor, user, workstation);
	}

}
