/*
 * Opens, looks up, releases and closes license sessions on top of the two repositories, running
 * each public operation in a transaction. A checkout saves one primary token for the requested
 * feature and one token per extra feature, then saves the session that references them. The number
 * of token rows per feature name is what getLicenseTokenUsageForFeature reports. Release takes two
 * steps: markAsScheduledForRelease stamps an end time, which markAsUnscheduledForRelease can undo,
 * and closeSession sets CLOSED and, when asked, deletes tokens no other session still refers to.
 * Most lookups return only OPEN and SCHEDULED_FOR_RELEASE sessions, and closed rows are purged
 * once they end more than a month ago.
 */
package com.solderia.shadowlm.session;

import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.LicenseConsumedBy;
import com.solderia.shadowlm.session.dto.SessionKey;
import com.solderia.shadowlm.session.dto.UserWorkstationKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SessionService {
    private static final Logger log = LoggerFactory.getLogger(SessionService.class);

    @Autowired
    private LicenseTokenRepository licenseTokenRepository;

    @Autowired
    private SessionRepository sessionRepository;

    @Transactional
    public Session createNewSession(Feature feature, SessionKey sessionKey, LicenseConsumedBy licenseType, Set<String> additionalConsumedFeatures) {
        String featureVersion = detectVersion(feature, sessionKey);
        String featureName = feature.getName();
        String featureVendor = feature.getVendor().getName();
        // Saved first so it has a key. If a later step in this transaction fails, this insert is
        // rolled back with it.
        LicenseToken featureToken = licenseTokenRepository.save(new LicenseToken(featureName));
        log.debug("Created token: {}", featureToken);
        Session session = new Session(featureName, featureVendor, featureVersion, sessionKey.getUser(), sessionKey.getWorkstation(), sessionKey.getProcessId(), licenseType, featureToken);
        log.info("Creating new session: {}", session);
        // A null or empty set of extra features leaves the session's extra-token set empty.
        if (additionalConsumedFeatures != null && additionalConsumedFeatures.size() > 0) {
            //Do not add a second token for the same feature as the secondary.
            Set<String> additionalFeatures = additionalConsumedFeatures.stream().filter(name -> !name.equalsIgnoreCase(featureName)).collect(Collectors.toSet());
            // Creates one new token per remaining name. For example, primary CAD with extras {cad,
            // Render} yields one extra token, for Render, while {Render, render} would yield two.
            List<LicenseToken> additionalTokens = additionalFeatures.stream().map(LicenseToken::new).collect(Collectors.toList());
            List<LicenseToken> savedTokens = licenseTokenRepository.save(additionalTokens);
            log.debug("Created tokens: {}", savedTokens);
            // Only the generated keys are kept on the session, which is why the extra tokens must
            // be saved before this line.
            session.setAdditionalLicenseTokens(savedTokens.stream().map(LicenseToken::getPk).collect(Collectors.toSet()));
        }
        return sessionRepository.save(session);
    }

    @Transactional
    public Session duplicateSessionForOtherUser(Session session, String user) {
        // Builds the copy from the stored row rather than from the caller's object.
        Session persisted = sessionRepository.getOne(session.getPk());
        // The copy shares the same primary token object, so closing one session with clearTokens
        // leaves that token in place while the other still holds it as primary. The copy's start
        // is now and its status is OPEN.
        Session newSession = new Session(persisted.getFeatureName(), persisted.getFeatureVendor(), persisted.getFeatureVersion(), user,
                persisted.getWorkstation(), persisted.getProcessId(), persisted.getLicenseType(), persisted.getLicenseToken());
        // Uses a fresh set, so clearing one session's extra keys on close does not empty the
        // other's in memory.
        newSession.setAdditionalLicenseTokens(new HashSet<>(persisted.getAdditionalLicenseTokens()));
        return sessionRepository.save(newSession);
    }

    @Transactional(readOnly = true)
    public List<Session> getSessions(LicenseConsumedBy licenseConsumedBy, SessionKey key) {
        List<Session> sessions;
        // Picks the match rule from how the license is consumed. WORKSTATION matches any user on
        // the workstation, PROCESS also requires the process id, and every other type matches
        // workstation and user. The key's product is compared with the stored feature name in
        // every case.
        switch (licenseConsumedBy){
            case WORKSTATION:
                sessions =  sessionRepository.findByFeatureNameAndWorkstationAndStatusIn(key.getProduct(), key.getWorkstation(), Arrays.asList(SessionStatus.OPEN, SessionStatus.SCHEDULED_FOR_RELEASE));
                break;
            case PROCESS:
                sessions =  sessionRepository.findByFeatureNameAndWorkstationAndUserAndProcessIdAndStatusIn(key.getProduct(), key.getWorkstation(), key.getUser(), key.getProcessId(),Arrays.asList(SessionStatus.OPEN, SessionStatus.SCHEDULED_FOR_RELEASE));
                break;
            default:
                sessions =  sessionRepository.findByFeatureNameAndWorkstationAndUserAndStatusIn(key.getProduct(), key.getWorkstation(), key.getUser(), Arrays.asList(SessionStatus.OPEN, SessionStatus.SCHEDULED_FOR_RELEASE));
        }
        return sessions;
    }

    @Transactional(readOnly = true)
    public Session findByPk(Long pk){
        return sessionRepository.findOne(pk);
    }

    @Transactional(readOnly = true)
    public List<Session> findAllUserSessions(String workstation, String user){
        return sessionRepository.findByWorkstationAndUserAndStatusIn(workstation, user, Arrays.asList(SessionStatus.OPEN, SessionStatus.SCHEDULED_FOR_RELEASE));
    }

    @Transactional(readOnly = true)
    public List<Session> findAllUserSessions(UserWorkstationKey key){
        return findAllUserSessions(key.getWorkstation(), key.getUser());
    }

    @Transactional(readOnly = true)
    public List<Session> findAllUserVendorSessions(String workstation, String user, String vendor){
        return sessionRepository.findByWorkstationAndUserAndFeatureVendorAndStatusIn(workstation, user, vendor,Arrays.asList(SessionStatus.OPEN, SessionStatus.SCHEDULED_FOR_RELEASE));
    }

    @Transactional(readOnly = true)
    public List<Session> findAllUserVendorSessions(UserWorkstationKey key, String vendor){
        return findAllUserVendorSessions(key.getWorkstation(), key.getUser(), vendor);
    }

    @Transactional
    public Session markAsScheduledForRelease(Session session){
        Session persistedSession = sessionRepository.getOne(session.getPk());
        persistedSession.setStatus(SessionStatus.SCHEDULED_FOR_RELEASE);
        persistedSession.setEnd(Calendar.getInstance());
        // Of the caller's fields, only the bucket name is copied; the status and end are set here.
        persistedSession.setBucketName(session.getBucketName());
        return sessionRepository.save(persistedSession);
    }

    @Transactional
    public Session markAsUnscheduledForRelease(Session session){
        Session persistedSession = sessionRepository.getOne(session.getPk());
        persistedSession.setStatus(SessionStatus.OPEN);
        // Clearing end matters, because closeSession stamps a new end only when none is set.
        persistedSession.setEnd(null);
        return sessionRepository.save(persistedSession);
    }

    @Transactional(readOnly = true)
    public List<Session> getAllSessions() {
        return sessionRepository.findByStatusIn(Arrays.asList(SessionStatus.OPEN, SessionStatus.SCHEDULED_FOR_RELEASE));
    }

    @Transactional(readOnly = true)
    public List<Session> getAllSessionsFiltered() {
        return sessionRepository.findOpenOrScheduledFiltered();
    }

    @Transactional(readOnly = true)
    public List<String> getAllFeatureNames(Session session) {
        List<String> featureNames = new ArrayList<>();
        // Returns the primary feature name first, then one name per extra token key in set order,
        // which is not fixed. With no extra tokens, the list has a single entry.
        Session persistedSession = sessionRepository.findOne(session.getPk());
        featureNames.add(persistedSession.getFeatureName());
        if (persistedSession.getAdditionalLicenseTokens() != null) {
            List<String> additionalFeaturesNames = persistedSession.getAdditionalLicenseTokens().stream().map(tokenPk -> licenseTokenRepository.findOne(tokenPk).getFeatureName())
                    .collect(Collectors.toList());
            featureNames.addAll(additionalFeaturesNames);
        }
        return featureNames;
    }

    @Transactional(readOnly = true)
    public int getLicenseTokenUsageForFeature(String featureName){
        // Counts stored token rows, so tokens of sessions closed with clearTokens false still
        // count here.
        return licenseTokenRepository.countByFeatureName(featureName);
    }

    @Transactional(readOnly = true)
    public List<Session> getOpenSessions() {
        return sessionRepository.findByStatusIn(Arrays.asList(SessionStatus.OPEN));
    }

    @Transactional(readOnly = true)
    public List<Session> getSessionsScheduledForRelease() {
        return sessionRepository.findByStatusIn(Arrays.asList(SessionStatus.SCHEDULED_FOR_RELEASE));
    }

    @Transactional(readOnly = true)
    public List<Session> getClosedSessions() {
        return sessionRepository.findByStatusIn(Arrays.asList(SessionStatus.CLOSED));
    }

    @Transactional
    public void closeSession(Session session, boolean clearTokens){
        Session persistedSession = sessionRepository.getOne(session.pk);
        persistedSession.setStatus(SessionStatus.CLOSED);
        // Keeps an end already stamped by markAsScheduledForRelease.
        if (persistedSession.getEnd() == null){
            persistedSession.setEnd(Calendar.getInstance());
        }
        LicenseToken token = persistedSession.getLicenseToken();
        // Copies the extra keys before the live set is cleared below; otherwise the keys to delete
        // would be lost.
        Set<Long> additionalTokens = new HashSet<>(persistedSession.getAdditionalLicenseTokens());
        //Remove the token
        persistedSession.setLicenseToken(null);
        persistedSession.getAdditionalLicenseTokens().clear();
        sessionRepository.save(persistedSession);
        // Unlinking and flushing before the deletes is required. The orphan queries run in the
        // database, and while this session's row still points at the tokens, they look in use and
        // survive.
        sessionRepository.flush();
        //Then remove the token only if there are no other sessions that use it.
        //If the token is orphaned, then remove it from the DB.
        if (clearTokens){
            // Without clearTokens, the token rows stay and keep counting toward usage.
            licenseTokenRepository.deleteIfOrphan(token.pk);
            if (additionalTokens.size() > 0) {
                licenseTokenRepository.deleteOrphansIn(additionalTokens);
            }
        }
    }

    @Transactional
    public void deleteClosedSessionsOlderThanOneMonth(){
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps the day of month, so one month back from the 31st lands on the last day
        // of a shorter previous month.
        calendar.add(Calendar.MONTH, -1);
        // Only CLOSED rows whose end is strictly before the cutoff are removed. Open and scheduled
        // sessions are kept whatever their age.
        sessionRepository.deleteByStatusAndEndBefore(SessionStatus.CLOSED, calendar);
    }

    @Transactional
    public int countUniqueWorkstationsInTheLastMonth(){
        return countUniqueInTheLastMonth(sessionRepository::countDistinctWorkstationByStartAfter);
    }

    @Transactional
    public int countUniqueUsersInTheLastMonth(){
        return countUniqueInTheLastMonth(sessionRepository::countDistinctUserByStartAfter);
    }

    @Transactional
    public int countUniqueInTheLastMonth(Function<Calendar, Integer> query){
        // The cutoff is exclusive: the queries count sessions that started strictly after now
        // minus one month.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -1);
        return query.apply(calendar);
    }

    /**
     * The greedy leading .* together with find makes the last occurrence of 20 followed by two
     * digits win. For Suite2019_2020, the captured group is 2020.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile(".*(20\\d{2}).*");

    /**
     * Checks three sources in order and returns the first hit, so a server-supplied version wins
     * even when the name contains a match.
     */
    public static String detectVersion(Feature feature, SessionKey sessionKey) {
        if (feature.getFeatureVersion() != null){
            log.debug("Got version from Server: {}", feature.getFeatureVersion());
            return feature.getFeatureVersion();
        }
        //Try to get version information from code
        Matcher codeMatcher = VERSION_PATTERN.matcher(feature.getName());
        if (codeMatcher.find()){
            String version = codeMatcher.group(1);
            log.debug("Got version from code: {}", version);
            return version;
        }
        //Then try to get version information from name, if there is one
        Matcher nameMatcher = VERSION_PATTERN.matcher(feature.getDescription() == null ? "" : feature.getDescription());
        if (nameMatcher.find()){
            String version = nameMatcher.group(1);
            log.debug("Got version from name: {}", version);
            return version;
        }
        //Terminate with null
        return null;
    }
}
