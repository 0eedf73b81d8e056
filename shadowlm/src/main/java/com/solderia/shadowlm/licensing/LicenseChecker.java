/*
 * Evaluates the license read through LicenseFilesManager, compares last-month usage with licensed
 * quantities, and keeps an error and an overflow flag that isServiceUnavailable and
 * getLicensingError expose. start runs one check immediately and then schedules a daily repeat
 * from the next local midnight on a single-thread executor, and stop shuts that executor down.
 * Each check reads the LICENSE_TYPE vendor definitions and the host details into atomic
 * references, stores user and workstation counts in featureUsage, and then derives the flags and
 * sends e-mail warnings. checkLicensing and checkIfProductLimitReached are synchronized on the
 * instance.
 */
package com.solderia.shadowlm.licensing;

import com.solderia.common.license.LicenseFilesManager;
import com.solderia.common.license.model.EffectiveLicenseFeature;
import com.solderia.common.license.model.LicenseServer;
import com.solderia.common.license.model.ProactiveFeatureName;
import com.solderia.common.license.model.VendorDefinition;
import com.solderia.shadowlm.configuration.FeatureRepository;
import com.solderia.shadowlm.notification.EmailService;
import com.solderia.shadowlm.session.SessionService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseChecker {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseChecker.class);
    // To check the license again, in milliseconds
    private static final TimeUnit TIME_UNIT = TimeUnit.MILLISECONDS;
    // Once per day, regardless of the start time
    private static final long RETRY_DELAY = 86400000L; // 1000 * 60 * 60 * 24
    public static final String ACTIVE_AGENT = "Active_Agent";
    public static final String LICENSING_ERROR_TEXT = "Please check your App Manager license file. It might be absent, invalid or expired";
    public static final String FEATURE_LIMIT_ERROR_TEXT = "Licensed limit exceed for the feature: %s";
    public static final String APPLICATIONS_FEATURE = "APPLICATIONS";

    /**
     * Created lazily by setupRetry and reused afterwards; volatile so a stop call on another
     * thread sees the instance.
     */
    private volatile ScheduledExecutorService scheduler;

    /**
     * Holds the feature found over its limit in the latest run, or null. It is cleared at the
     * start of each flag evaluation and takes precedence in getLicensingError.
     */
    private volatile String featureOverflow = null;
    /**
     * This class only ever assigns non-null messages here, so once set the value persists across
     * runs until another message replaces it.
     */
    private volatile String licensingError = null;
    /**
     * Keyed by feature name; every run replaces the entry for users and the entry for active
     * agents.
     */
    private final Map<String, FeatureInformation> featureUsage = new ConcurrentHashMap<>();

    /**
     * The license and host reads fill these references, and setFlagsAndSendNotifications consumes
     * them within the same synchronized run.
     */
    private final AtomicReference<LocalDate> licenseExpireDateRef = new AtomicReference<>();
    private final AtomicReference<LocalDate> licenseIssuingDateRef = new AtomicReference<>();
    private final AtomicReference<String> licenseTypeRef = new AtomicReference<>();
    private final AtomicReference<String> licenseVersionRef = new AtomicReference<>();
    private final AtomicReference<LicenseServer> hostServerRef = new AtomicReference<>();

    @Autowired
    private LicenseFilesManager licenseFilesManager;

    @Autowired
    private EmailService emailService;

    @Autowired
    private SessionService sessionService;

    @Autowired
    private FeatureRepository featureRepository;

    private void updateLicenseFromDefinition(VendorDefinition definition,
                                             AtomicReference<String> licenseTypeRef,
                                             AtomicReference<String> licenseVersionRef,
                                             AtomicReference<LocalDate> licenseExpireDateRef,
                                             AtomicReference<LocalDate> licenseIssuingDateRef) {
        // Each value starts as null, so any condition not met below clears its reference, and the
        // flag step treats that as expired.
        String newLicenseType = null;
        LocalDate newExpDate = null;
        LocalDate newIssuingDate = null;
        // The expiration date must be strictly after today: a date equal to today leaves the
        // expiry null and the license counts as expired. A missing date becomes LocalDate.MAX,
        // meaning it never expires.
        if (definition.getExpirationDate() == null || definition.getExpirationDate().isAfter(LocalDate.now())) {
            newLicenseType = definition.getValue();
            newExpDate = definition.getExpirationDate() == null ? LocalDate.MAX : definition.getExpirationDate();
        }

        // The type and issuing date are kept only when an issuing date exists and is not in the
        // future; otherwise the issuing date stays null.
        if (definition.getIssuingDate() != null && (definition.getIssuingDate() == null || !definition.getIssuingDate().isAfter(LocalDate.now()))) {
            newLicenseType = definition.getValue();
            if (definition.getIssuingDate() != null) {
                newIssuingDate = definition.getIssuingDate();
            }
        }
        // Each matching definition overwrites all four references, so with several matches the
        // last one processed decides the state.
        licenseTypeRef.set(newLicenseType);
        licenseVersionRef.set(definition.getVersion());
        licenseExpireDateRef.set(newExpDate);
        licenseIssuingDateRef.set(newIssuingDate);
    }

    /**
     * Returns 0 when the license has no APPLICATIONS feature, so checkIfProductLimitReached then
     * rejects every call, because any count is at least 0.
     */
    public int getProductLimit() {
        return licenseFilesManager.getLicenseFeatureAvailability(APPLICATIONS_FEATURE)
                .map(EffectiveLicenseFeature::getQuantity)
                .orElse(0);
    }

    /**
     * True only when both features exist and the first vendor definition carries a non-blank
     * version.
     */
    public boolean hasProductAgentVersionLimit() {
        boolean applications = licenseFilesManager.getLicenseFeatureAvailability(APPLICATIONS_FEATURE).isPresent();
        boolean agents = licenseFilesManager.getLicenseFeatureAvailability(ACTIVE_AGENT).isPresent();
        String v = licenseFilesManager.getVendorDefinedInformation().get(0).getVersion();
        boolean version = v != null && !"".equalsIgnoreCase(v.trim());
        return applications && agents && version;
    }

    /**
     * For example, a limit of 5 with 5 stored features throws, while 4 passes.
     */
    public synchronized void checkIfProductLimitReached() {
        if (featureRepository.count() >= getProductLimit()) {
            throw new RuntimeException(String.format(FEATURE_LIMIT_ERROR_TEXT, APPLICATIONS_FEATURE));
        }
    }

    /**
     * The holder class creates the static instance on the first getInstance call, relying on class
     * initialization for thread safety.
     */
    private static final class LazyHolder {
        private static final LicenseChecker INSTANCE = new LicenseChecker();
    }

    public static LicenseChecker getInstance() {
        return LazyHolder.INSTANCE;
    }

    public boolean isServiceUnavailable() {
        return this.licensingError != null || this.featureOverflow != null;
    }

    /**
     * An overflowed feature such as Active_Agent yields the formatted limit message. Otherwise the
     * stored error is returned, or the generic licensing text when none is stored.
     */
    public String getLicensingError() {
        return this.featureOverflow == null
                ? (this.licensingError == null ? LICENSING_ERROR_TEXT : this.licensingError)
                : String.format(FEATURE_LIMIT_ERROR_TEXT, featureOverflow);
    }

    /**
     * An absent Custom_Commands feature or a quantity of 0 denies scripting.
     */
    public boolean isScriptingAllowed() {
        Optional<EffectiveLicenseFeature> mayBeAllowed = licenseFilesManager.getLicenseFeatureAvailability("Custom_Commands");
        return mayBeAllowed.isPresent() && mayBeAllowed.get().getQuantity() > 0;
    }

    /**
     * One synchronous check fills the flags before this returns; the scheduled repeats follow.
     */
    public void start() {
        LOG.info("Starting License Checker.");
        checkLicensing();
        setupRetry(RETRY_DELAY, TIME_UNIT);
    }

    public void stop() {
        LOG.info("Stopping License Checker.");
        if (this.scheduler != null) {
            this.scheduler.shutdownNow();
        }
    }

    private void setupRetry(final long delay, final TimeUnit timeUnit) {
        if (this.scheduler == null) {
            this.scheduler = Executors.newSingleThreadScheduledExecutor();
        }
        // First periodic run happens at the next midnight
        final LocalDateTime now = LocalDateTime.now();
        // Both values use the same UTC offset only to get comparable milliseconds, so their
        // difference is the wall-clock time to the next local midnight. Nanoseconds are not
        // zeroed, but they appear equally in both values. Example: 22:30:15 gives 1h29m45s, an
        // initial delay of 5,385,000 ms.
        final Long midnightMillis = now
                .plus(1, ChronoUnit.DAYS)
                .withHour(0)
                .withMinute(0)
                .withSecond(0)
                .toInstant(ZoneOffset.UTC)
                .toEpochMilli();
        final Long nowMillis = now.toInstant(ZoneOffset.UTC).toEpochMilli();

        final long initialDelay = midnightMillis - nowMillis;
        // After the first run, a run starts every RETRY_DELAY milliseconds, however long each run
        // takes.
        this.scheduler.scheduleAtFixedRate(this::checkLicensing, initialDelay, delay, timeUnit);
    }

    private synchronized void checkLicensing() {
        LOG.info("Running license checker.");
        try {
            // Order matters: the license and host references and both featureUsage entries must be
            // set before setFlagsAndSendNotifications reads them.
            checkSoldeRiaLicense();
            checkLicensedHostDetails();
            checkUsers();
            checkWorkstations();
            setFlagsAndSendNotifications();
            LOG.info("License error: {}", this.licensingError);
            LOG.info("Feature limit overflow: {}", this.featureOverflow);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    private void setFlagsAndSendNotifications() {
        featureOverflow = null;

        LicenseServer serverInfo = hostServerRef.get();
        String licenseType = licenseTypeRef.get();
        LocalDate expireDate = licenseExpireDateRef.get();
        LocalDate issuingDate = licenseIssuingDateRef.get();
        LocalDate now = LocalDate.now();
        // Expired when host details, type, expiry or issuing date are missing, when the expiry is
        // before today, or when the issuing date is after today.
        boolean expired = serverInfo == null ||
                licenseType == null ||
                expireDate == null || expireDate.isBefore(now) ||
                issuingDate == null || issuingDate.isAfter(now);

        String licenseVersion = licenseVersionRef.get();
        if (licenseVersion == null) {
            licensingError = "The license file is not suitable to App Manager version. Please get a newer license file.";
        }
        // This is the manifest Implementation-Version, which is null when the manifest lacks it. A
        // null value breaks into no components and therefore counts as compatible.
        String appManagerVersion = this.getClass().getPackage().getImplementationVersion();
        boolean versionCompatible = isLicenseVersionCompatible(licenseVersion, appManagerVersion);
        if (!versionCompatible) {
            licensingError = String.format("The license file version (%s) is not suitable to App Manager version (%s). Please get a newer license file.",
                    licenseVersion, appManagerVersion);
        }

        // Assigned last, so an expired license reports this text even when a version message was
        // set above. The e-mail needs host details to fill its subject.
        if (expired) {
            licensingError = "License expired!";
            LOG.error("License expired!");
            if (serverInfo != null) {
                emailService.sendNotification(
                        String.format("SoldeRia Proactive Error: license invalid or expired, server: %s, mac: %s", serverInfo.getServerName(), serverInfo.getMacAddress()),
                        "Your SoldeRia Proactive License Manager license is invalid or expired! Please contact support@vendor.example for more information.");
            }
        }
        // Users are checked before agents, so when both overflow, featureOverflow ends as the
        // agent feature.
        setFlagsAndSendNotificationsFor(serverInfo, ProactiveFeatureName.USERS.getDescription(), expired);
        setFlagsAndSendNotificationsFor(serverInfo, ACTIVE_AGENT, expired);
    }

    /**
     * Only the common prefix of the version components is compared. License 3.2 against version
     * 3.2.7 matches, 3.1 against 3.2.7 does not, and a null side always matches.
     */
    private boolean isLicenseVersionCompatible(String licenseVersion, String appManagerVersion) {
        int[] lv = breakLicense(licenseVersion);
        int[] av = breakLicense(appManagerVersion);
        int iterations = Math.min(lv.length, av.length);
        for (int i = 0; i < iterations; i++) {
            if (lv[i] != av[i]) {
                return false;
            }
        }
        return true;
    }

    private int[] breakLicense(String licenseVersion) {
        if (licenseVersion == null) {
            return new int[]{};
        }
        String[] components = licenseVersion.split("\\.");
        return Arrays.stream(components).mapToInt(this::versionComponentAsInt).toArray();
    }

    /**
     * Non-numeric parts become -1, so 3.2-SNAPSHOT gives components 3 and -1, which differ from a
     * license of 3.2.
     */
    private int versionComponentAsInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Both e-mails are sent only when the license is not expired, and expired is always true when
     * serverInfo is null, so serverInfo is non-null wherever it is dereferenced here. These
     * e-mails repeat on every run while the condition holds.
     */
    private void setFlagsAndSendNotificationsFor(LicenseServer serverInfo, String featureName, boolean expired) {
        FeatureInformation featureInformation = featureUsage.get(featureName);
        LOG.debug("{} feature usage : {}, quantity: {}", featureName, featureInformation.inUse, featureInformation.quantity);
        final int currentUsersCount = featureInformation.inUse;
        final int allowedByLicenseUsersCount = featureInformation.quantity;
        // A quantity of 10 with 9 in use is within the limit and triggers the 90% warning; 11 in
        // use, or a quantity of 0 from an absent feature, counts as overflow.
        if ((allowedByLicenseUsersCount != 0) && (currentUsersCount <= allowedByLicenseUsersCount)) {
            if (greaterOrEqual90Percent(currentUsersCount, allowedByLicenseUsersCount) && !expired) {
                emailService.sendNotification(
                        String.format("SoldeRia Proactive Warning: %s feature is close to licensed limit, server: %s, mac: %s", featureName, serverInfo.getServerName(), serverInfo.getMacAddress()),
                        String.format("%s licensed amount: %s, active amount in the last month: %s. Please contact support@vendor.example for more information.", featureName, allowedByLicenseUsersCount, currentUsersCount));
            }
        } else {
            LOG.error("{} feature is overflown!", featureName);

            featureOverflow = featureName;
            if (!expired) {
                emailService.sendNotification(
                        String.format("SoldeRia Proactive Error: %s feature expired or overflown, server: %s, mac: %s", featureName, serverInfo.getServerName(), serverInfo.getMacAddress()),
                        String.format("%s licensed amount: %s, active amount in the last month: %s. Please contact support@vendor.example for more information.", featureName, allowedByLicenseUsersCount, currentUsersCount));
            }
        }
    }

    private void checkUsers() {
        LOG.debug("Checking users...");
        checkFeature(ProactiveFeatureName.USERS.name(), sessionService::countUniqueUsersInTheLastMonth);
    }

    private void checkWorkstations() {
        LOG.debug("Checking workstations (active agents)...");
        checkFeature(ACTIVE_AGENT, sessionService::countUniqueWorkstationsInTheLastMonth);
    }

    /**
     * If counting or the lookup throws, the stored entry keeps whatever values were already set,
     * at worst 0 used and 0 allowed, and the zero quantity is then reported as overflow.
     */
    private void checkFeature(String featureName, Supplier<Integer> countingFunction) {
        int lastMonthCount = 0;
        int allowed = 0;
        try {
            lastMonthCount = countingFunction.get();

            Optional<EffectiveLicenseFeature> mayBeFeature = licenseFilesManager.getLicenseFeatureAvailability(featureName);
            if (mayBeFeature.isPresent()) {
                EffectiveLicenseFeature feature = mayBeFeature.get();
                allowed = feature.getQuantity();
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        featureUsage.put(featureName, new FeatureInformation(featureName, allowed, lastMonthCount));
    }

    /**
     * A zero limit counts as reached. 9 of 10 gives 0.9f, which compares equal to 0.9f and returns
     * true, while 8 of 10 returns false.
     */
    static boolean greaterOrEqual90Percent(int currentValue, int initialValue) {
        if (initialValue == 0) {
            return true;
        }
        float result = ((float) currentValue / initialValue);
        return Float.compare(result - 0.9f, 0.0f) >= 0;
    }

    private void checkSoldeRiaLicense() {
        LOG.debug("Checking license...");
        try {
            readLicense("LICENSE_TYPE", licenseTypeRef, licenseVersionRef, licenseExpireDateRef, licenseIssuingDateRef);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * Names are matched case-insensitively. When nothing matches, the references keep the values
     * from the previous run.
     */
    private void readLicense(String licenseTypeFeature,
                             AtomicReference<String> licenseTypeRef,
                             AtomicReference<String> licenseVersionRef,
                             AtomicReference<LocalDate> licenseExpireDateRef,
                             AtomicReference<LocalDate> licenseIssuingDateRef) {
        licenseFilesManager
                .getVendorDefinedInformation()
                .stream()
                .filter(vd -> vd.getName().equalsIgnoreCase(licenseTypeFeature))
                .forEach(vd -> updateLicenseFromDefinition(vd,
                        licenseTypeRef,
                        licenseVersionRef,
                        licenseExpireDateRef,
                        licenseIssuingDateRef));
    }

    /**
     * A null result is stored as-is and makes the next flag evaluation treat the license as
     * expired.
     */
    private void checkLicensedHostDetails() {
        LOG.debug("Checking license host details...");
        LicenseServer serverDetails = licenseFilesManager.getServerInformation();
        this.hostServerRef.set(serverDetails);
    }


}
