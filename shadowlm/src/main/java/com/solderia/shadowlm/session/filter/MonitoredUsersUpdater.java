/*
 * Periodically pulls the monitored users for each vendor from the SoldeRia server and mirrors them
 * into the local table. Each scheduled run lists vendors from VendorService and keeps those with
 * filter usage enabled. For each of these it loads the set from SoldeRiaServerService and hands it
 * to MonitoredByServerService, which deletes and adds rows. When the SoldeRia bean is absent, a
 * run only logs a warning.
 */
package com.solderia.shadowlm.session.filter;

import com.solderia.shadowlm.solderiaServer.SoldeRiaServerService;
import com.solderia.shadowlm.vendor.Vendor;
import com.solderia.shadowlm.vendor.VendorService;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * SoldeRia monitored users updater
 */
@Component
public class MonitoredUsersUpdater implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(MonitoredUsersUpdater.class);

	@Autowired(required = false)
	private SoldeRiaServerService soldeRiaServerService;

	@Autowired
	private VendorService vendorService;

	@Autowired
	private MonitoredByServerService monitoredByServerService;

	@Override
	@Scheduled(fixedRate = 600 * 1000L, initialDelay = 1 * 1000L)
	public void run() {
		LOG.info("Running SoldeRia updater for monitored users.");
		// The SoldeRia bean is optional. Without it, every run is skipped.
		if (soldeRiaServerService == null) {
			LOG.warn("SoldeRia Server integration is disabled");
			return;
		}

		// One try wraps the whole loop, so an exception for one vendor is logged and the vendors
		// after it wait for the next run.
		try {
			List<Vendor> vendors = vendorService.getVendorsList(true);

			for (Vendor vendor : vendors) {
				if (vendor.isFilterUsage()) {
					synchronizeMonitoredForVendor(vendor.getName());
				}
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Public, so it can be called for a single vendor outside the schedule; unlike run, it does
	 * not check that the SoldeRia service is present.
	 */
	public void synchronizeMonitoredForVendor(String vendor) {
		Set<MonitoredByServer> monitored = soldeRiaServerService.loadMonitoredUsers(vendor);
		if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Loaded sessions for %s : %s", vendor, monitored));
		}
		monitoredByServerService.synchronizeWithSoldeRia(vendor, monitored);
	}
}
