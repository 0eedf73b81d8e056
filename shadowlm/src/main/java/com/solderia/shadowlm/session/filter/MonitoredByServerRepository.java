/*
 * Spring Data JPA repository for MonitoredByServer rows, with derived queries that list or delete
 * one vendor's entries and check, ignoring case, whether a vendor, user and workstation triple
 * exists.
 */
package com.solderia.shadowlm.session.filter;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;

/**
 * MonitoredByServer repository
 */
public interface MonitoredByServerRepository extends JpaRepository<MonitoredByServer, Long> {

	Set<MonitoredByServer> findByVendor(String vendor);

	boolean existsByVendorIgnoreCaseAndUserIgnoreCaseAndWorkstationIgnoreCase(String vendor, String user,
			String workstation);
	
	@Modifying
	void deleteByVendor(String vendor);

}
