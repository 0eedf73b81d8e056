/*
 * Manages vendors and their usage filter: it lists them, finds or creates them by name and removes
 * unreferenced ones. When a vendor's filter flag changes, it also calls the monitored-user updater
 * on enabling, or deletes the vendor's monitored-by-server entries on disabling.
 */
package com.solderia.shadowlm.vendor;

import com.solderia.shadowlm.session.filter.MonitoredByServerService;
import com.solderia.shadowlm.session.filter.MonitoredUsersUpdater;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VendorService {

    @Autowired
    private VendorRepository vendorRepository;

    @Autowired
    private MonitoredUsersUpdater monitoredUsersUpdater;

    @Autowired
    private MonitoredByServerService monitoredByServerService;

    @Transactional(readOnly = true)
    public List<Vendor> getVendorsList(boolean filtered) {
        if (filtered) {
            return vendorRepository.findByFilterUsage(true);
        } else {
            return vendorRepository.findAll();
        }
    }

    @Transactional
    public void setVendorFiltered(boolean filtered, String ... names) {
        // These calls go through this rather than the Spring proxy, so they all run inside this
        // method's single transaction; names with no vendor are skipped.
        for (String name : names) {
            setVendorFiltered(name, filtered);
        }
    }

    @Transactional
    public void setVendorFiltered(String name, boolean filtered) {
        Vendor vendor = vendorRepository.findByName(name);
        if (vendor != null) {
            // The vendor is managed within this transaction, so the flag change is written at
            // commit without an explicit save.
            vendor.setFilterUsage(filtered);
            if (filtered) {
                monitoredUsersUpdater.synchronizeMonitoredForVendor(vendor.getName());
            } else {
                monitoredByServerService.deleteByVendor(vendor);
            }
        }
    }

    public Vendor findOrCreateVendor(String name) {
        Vendor vendor;
        vendor = vendorRepository.findByName(name);
        if (vendor == null) {
            vendor = new Vendor();
            vendor.setName(name);
            vendor.setFilterUsage(false);
            vendorRepository.save(vendor);
        }
        return vendor;
    }

    public void deleteOrphans() {
        vendorRepository.deleteOrphans();
    }
}
