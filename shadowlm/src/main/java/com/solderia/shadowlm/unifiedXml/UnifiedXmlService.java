/*
 * Builds a Server snapshot of license usage for XML output: a header of host, port, status and
 * request time, plus one UXFeature per non-deleted feature with the users holding it. status loads
 * features, filter-flagged vendors and sessions, then maps each feature through
 * uxFeatureFromFeature, which turns each matching session into a User via userFromSession.
 * statusUnavailable returns the header alone, with an error as its status.
 */
package com.solderia.shadowlm.unifiedXml;

import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.FeatureService;
import com.solderia.shadowlm.session.Session;
import com.solderia.shadowlm.session.SessionService;
import com.solderia.shadowlm.vendor.Vendor;
import com.solderia.shadowlm.vendor.VendorService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UnifiedXmlService {

    /**
     * Total reported for features whose limit is negative (unlimited).
     */
    public static final int SOLDERIA_UNLIMITED = -99;
    private final String accessHost;
    private final int port;
    @Autowired
    private FeatureService featureService;
    @Autowired
    private SessionService sessionService;
    @Autowired
    private VendorService vendorService;

    /**
     * Host and port are copied into every Server this service returns; the collaborators are
     * field-injected after construction, so they cannot be used inside this constructor.
     */
    public UnifiedXmlService(String accessHost, int port) {
        this.accessHost = accessHost;
        this.port = port;
    }

    /**
     * The read-only transaction spans every read below, including each feature's vendor lookup in
     * uxFeatureFromFeature.
     */
    @Transactional(readOnly = true)
    public Server status() {
        Server server = new Server();
        server.setHost(accessHost);
        server.setPort(port);
        server.setStatus("ok");
        server.setRequestTimeUtc(System.currentTimeMillis());

        List<Feature> features = featureService.getFeatures();
        List<Vendor> vendorsToFilter = vendorService.getVendorsList(true);
        Collection<Session> sessions = new ArrayList<>();
        // If any vendor has filterUsage set, sessions come from getAllSessionsFiltered; with none
        // flagged, every session from getAllSessions is used.
        if (!vendorsToFilter.isEmpty()) {
            Set<String> vendorNames = vendorsToFilter.stream().map(Vendor::getName).collect(Collectors.toSet());
            sessions.removeIf(s -> vendorNames.contains(s.getFeatureVendor()));
            sessions.addAll(sessionService.getAllSessionsFiltered());
        } else {
            sessions.addAll(sessionService.getAllSessions());
        }
        // Deleted features are dropped before mapping, so they never appear in the output even if
        // sessions still name them.
        List<UXFeature> featureStatistics = features
                .stream()
                .filter(f -> !f.isDeleted())
                .map(feature -> uxFeatureFromFeature(feature, sessions))
                .collect(Collectors.toList());

        server.setFeatures(featureStatistics);

        return server;
    }

    public Server statusUnavailable(String error) {
        Server server = new Server();
        server.setHost(accessHost);
        server.setPort(port);
        server.setStatus(error);
        server.setRequestTimeUtc(System.currentTimeMillis());
        return server;
    }

    private UXFeature uxFeatureFromFeature(Feature feature, Collection<Session> sessions) {
        // A session counts for this feature when the names from getAllFeatureNames contain the
        // feature's name; that call runs once per session for every feature, so the work grows
        // with features times sessions.
        List<User> users = sessions
                .stream()
                .filter(s -> sessionService.getAllFeatureNames(s).contains(feature.getName()))
                .map(this::userFromSession)
                .collect(Collectors.toList());

        UXFeature uxFeature = new UXFeature();
        uxFeature.setName(feature.getName());
        uxFeature.setDescription(feature.getDescription());
        Vendor vendor = feature.getVendor();
        if (vendor != null) {
            uxFeature.setVendor(vendor.getName());
        }
        uxFeature.setVersion(feature.getFeatureVersion());
        uxFeature.setExpDateUtc("permanent");
        uxFeature.setLicenseType("Floating");
        uxFeature.setUsers(users);

        // Each matching session becomes exactly one User, so the in-use figure equals the number
        // of matching sessions.
        int licenseUsage = users.size();
        uxFeature.setInUse(licenseUsage);
        Integer limit = feature.getLimit();
        // A negative limit reports SOLDERIA_UNLIMITED. Otherwise the total is never below the in-use
        // count: a limit of 5 with 7 users gives 7.
        uxFeature.setTotal(limit < 0 ? SOLDERIA_UNLIMITED : Math.max(limit, licenseUsage));

        return uxFeature;
    }

    private User userFromSession(Session s) {
        User user = new User();
        user.setName(s.getUser());
        user.setWorkstation(s.getWorkstation());
        // Every session reports one license and a fixed linger time of 3600; borrowed is never set
        // here and stays at its default false.
        user.setNumberOfLics(1);
        user.setLingerTime(3600);
        user.setStartTimeUtc(s.getStart().getTimeInMillis());
        return user;
    }
}
