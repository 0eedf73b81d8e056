package com.solderia.shadowlm.session.flow;

import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.session.filter.MonitoredByServerService;
import com.solderia.shadowlm.vendor.Vendor;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogService {

    /**
     * Every access event line goes to this named logger.
     */
    private static final Logger accessLog = LoggerFactory.getLogger("lm-log");
    private static final Logger log = LoggerFactory.getLogger(LogService.class);

    @Autowired
    MonitoredByServerService monitoredByServerService;

    /**
     * Writes one line per feature, e.g. (vendor) OUT: "feature" user@host. Features whose vendor
     * is already monitored by the server for this user and workstation are skipped. A null or
     * empty collection only logs an error.
     */
    public void logEvent(String type, String user, String workstation, Collection<Feature> sessionFeatures) {
        if (sessionFeatures != null && !sessionFeatures.isEmpty()) {

            for (Feature feature: sessionFeatures) {
                if (!filtered(user, workstation, feature.getVendor())) {
                    accessLog.info(String.format("(%s) %s: \"%s\" %s@%s",
                            feature.getVendor().getName(), type, feature.getName(), user, workstation));
                } else
                    log.debug("Skip session event {} it's already monitored by server {}@{} {}", type, user, workstation, feature.getName());
            }
        } else {
            log.error("{} was supposed to be logged for {}@{}, but there's no feature name", type, user, workstation);
        }
    }

    /**
     * Every feature must have a non-null vendor.
     */
    private boolean filtered(String user, String workstation, Vendor vendor) {
        return monitoredByServerService.isAlreadyMonitored(user, workstation, vendor.getName());
    }

    public void logDenial(String user, String workstation, Feature feature, DenialReason reason) {
        if (!filtered(user, workstation, feature.getVendor())) {
            // Example line: (vendor) DENIED: "feature" user@host  (text (code,0)).
            accessLog.info(String.format("(%s) %s: \"%s\" %s@%s  (%s (%s,0))",
                    feature.getVendor().getName(), "DENIED", feature.getName(), user, workstation, reason.getText(), reason.getCode()));
        } else
            log.debug("Skip denial logging it's already monitored by server {}@{} {}", user, workstation, feature.getName());
    }

    public void logDenial(String user, String workstation, Collection<Feature> sessionFeatures, DenialReason reason) {
        if (sessionFeatures != null && !sessionFeatures.isEmpty()) {
            for (Feature feature : sessionFeatures) {
                logDenial(user, workstation, feature, reason);
            }
        } else {
            log.error("DENIED was supposed to be logged for {}@{}, but there's no feature name", user, workstation);
        }
    }

    public void logTimestamp() {
        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
        // date is month/day/year without zero padding, in the default time zone.
        accessLog.info(String.format("(%s) TIMESTAMP %s", "Acme", new SimpleDateFormat("M/d/yyyy").format(new Date())));
    }
}
