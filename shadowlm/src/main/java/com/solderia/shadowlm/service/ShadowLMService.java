/*
 * Exposes the license server as a SOAP endpoint. It covers session calls (check-out, check-in,
 * heartbeats and system events) and configuration calls (features, check-in and check-out
 * policies, vendors and rules). Session calls never fail toward the caller: when the license
 * checker reports the service unavailable, or the engine throws, they return an UNLIMITED grant,
 * null or nothing. Most configuration calls first run checkServiceAvailability, which throws
 * ShadowLMServiceException instead. Session state lives in SessionRuntimeEngine and stored
 * configuration in FeatureService and the policy services. Each feature change ends by passing the
 * full stored feature list to reconfigureLimits, so the engine's limits follow the stored
 * configuration.
 */
package com.solderia.shadowlm.service;

import com.solderia.shadowlm.configuration.BucketDuration;
import com.solderia.shadowlm.configuration.CheckInPolicy;
import com.solderia.shadowlm.configuration.CheckInPolicyService;
import com.solderia.shadowlm.configuration.CheckOutPolicy;
import com.solderia.shadowlm.configuration.CheckOutPolicyService;
import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.FeatureService;
import com.solderia.shadowlm.heartbeat.HeartbeatService;
import com.solderia.shadowlm.heartbeat.dto.HeartbeatResponse;
import com.solderia.shadowlm.licensing.LicenseChecker;
import com.solderia.shadowlm.solderiaServer.SoldeRiaServerService;
import com.solderia.shadowlm.rules.CheckOutAction;
import com.solderia.shadowlm.rules.CheckOutRuleObject;
import com.solderia.shadowlm.rules.Condition;
import com.solderia.shadowlm.rules.Rule;
import com.solderia.shadowlm.rules.RulesService;
import com.solderia.shadowlm.rules.dto.CheckOutResultWithSettings;
import com.solderia.shadowlm.service.dto.CheckInPolicies;
import com.solderia.shadowlm.service.dto.CheckInPolicyDTO;
import com.solderia.shadowlm.service.dto.CheckOutPolicies;
import com.solderia.shadowlm.service.dto.CheckOutPolicyDTO;
import com.solderia.shadowlm.service.dto.Configuration;
import com.solderia.shadowlm.service.dto.FeatureDTO;
import com.solderia.shadowlm.service.dto.Limit;
import com.solderia.shadowlm.service.dto.Product;
import com.solderia.shadowlm.session.SessionService;
import com.solderia.shadowlm.session.dto.CheckOutResult;
import com.solderia.shadowlm.session.dto.SessionKey;
import com.solderia.shadowlm.session.dto.UserWorkstationKey;
import com.solderia.shadowlm.session.flow.SessionRuntimeEngine;
import com.solderia.shadowlm.unifiedXml.Server;
import com.solderia.shadowlm.unifiedXml.UnifiedXmlService;
import com.solderia.shadowlm.vendor.Vendor;
import com.solderia.shadowlm.vendor.VendorService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jws.WebResult;
import javax.jws.WebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionSystemException;

@WebService(endpointInterface = "com.solderia.shadowlm.service.IShadowLMService")
public class ShadowLMService implements IShadowLMService {
    private static final Logger log = LoggerFactory.getLogger(ShadowLMService.class);
    /**
     * Message of the exception thrown by checkServiceAvailability when a license checker is
     * present but hasProductAgentVersionLimit returns false.
     */
    public static final String LICENSING_APPS_ERROR_TEXT = "Your license file is no longer compatible. Please update your license file to a new one.";


    
    @Autowired
    private CheckInPolicyService checkInPolicyService;    
    @Autowired
    private CheckOutPolicyService checkOutPolicyService;
    @Autowired
    private FeatureService featureService;
    /**
     * Optional bean that may be null; every use checks for null first, and a missing checker means
     * the service counts as available and scripting counts as disallowed.
     */
    @Autowired(required = false)
    private LicenseChecker licenseChecker;
    @Autowired
    private SessionService sessionService;
    @Autowired
    private SessionRuntimeEngine sessionRuntimeEngine;
    @Autowired
    private HeartbeatService heartbeatService;
    @Autowired
    private UnifiedXmlService unifiedXmlService;
    @Autowired
    private RulesService rulesService;
    @Autowired
    private VendorService vendorService;
    /**
     * Optional bean; when it is null, checkServiceAvailability skips the connection-status check
     * entirely.
     */
    @Autowired(required = false)
    private SoldeRiaServerService soldeRiaServerService;

    @Override
    public boolean isScriptingAllowed() {
        // True only when a checker is wired and it allows scripting; without a checker the answer
        // is false.
        return licenseChecker != null && licenseChecker.isScriptingAllowed();
    }
    
    @Override
    public CheckOutResult checkOut(String user, String workstation, String processId, String product, String version)  {
        // Drops the rule settings and returns only the bare result, so this call has the same
        // guards and fallbacks as checkOutWithRules.
        return checkOutWithRules(user, workstation, processId, product, version).getResult();
    }

    @Override
    public CheckOutResultWithSettings checkOutWithRules(String user, String workstation, String processId, String product, String version)  {
        // During a licensing outage every check-out is granted as UNLIMITED rather than refused.
        if(licenseChecker!= null && licenseChecker.isServiceUnavailable()) {
            
            return CheckOutResultWithSettings.UNLIMITED;
        }
        try{
            // SessionKey takes product and version first, then user, workstation and processId,
            // which is not the order of this method's parameters; keep the two aligned when
            // editing.
            SessionKey sessionKey = new SessionKey(product, version, user, workstation, processId);
            log.info("Check out requested {}",  sessionKey);
            CheckOutResultWithSettings result = sessionRuntimeEngine.checkOut(sessionKey);
            log.info("Check out response {}", result.getResult());
            return result;
        }catch (Exception e){
            log.error(e.getMessage(), e);
            return CheckOutResultWithSettings.UNLIMITED;
        }
    }

    @Override
    public void checkIn(String user, String workstation, String processId, String product, String version) {
        // Check-in is skipped silently while the service is unavailable, mirroring the unlimited
        // grants handed out in that state.
        if(licenseChecker!= null && licenseChecker.isServiceUnavailable()) {
            return;
        }
        try{
            SessionKey sessionKey = new SessionKey(product, version, user, workstation, processId);
            log.info("Check in {}", sessionKey);
            sessionRuntimeEngine.checkIn(sessionKey);
        }catch (Exception e){
            log.error(e.getMessage(), e);
        }
    }

    @Override
    @Deprecated
    public void reportConsumedLicenses(String user, String workstation, List<String> consumedLicenses) {
        // Records the heartbeat for the user and workstation first, then lets the engine reconcile
        // that user's sessions against consumedLicenses.
        if(licenseChecker!= null && licenseChecker.isServiceUnavailable()) {
            return;
        }
        heartbeatService.heartbeat(user, workstation);
        log.info("Reported consumed licenses {} {} {}", user, workstation, consumedLicenses);
        sessionRuntimeEngine.synchronizeUserSessions(user, workstation, consumedLicenses);
    }



    @Override
    public HeartbeatResponse reportSessions(List<SessionKey> sessionKeys) {
        // Returns null rather than a HeartbeatResponse while the service is unavailable.
        if(licenseChecker!= null && licenseChecker.isServiceUnavailable()) {
            return null;
        }
        if(log.isDebugEnabled()){
            log.debug("Heartbeat received: {}" , sessionKeys);
        }
        // The user and workstation key comes from the first session key only, so the whole list is
        // treated as belonging to that user and workstation. A null or empty list records no
        // heartbeat, but the engine is still called, with a null key.
        UserWorkstationKey userWorkstationKey = null;
        if (sessionKeys != null && !sessionKeys.isEmpty()) {
            userWorkstationKey = sessionKeys.get(0).getUserWorkstationKey();
            heartbeatService.heartbeat(userWorkstationKey);
        }
        sessionRuntimeEngine.synchronizeUserSessions(userWorkstationKey, sessionKeys);

        // The only data returned to the caller is the feature configuration's last-modified value.
        HeartbeatResponse response = new HeartbeatResponse();
        response.setConfigurationLastModified(featureService.getLastModified());
        return response;
    }

    @Override
    public void reportSystemEvent(String user, String workstation, SystemEvent event) {
        if(licenseChecker!= null && licenseChecker.isServiceUnavailable()) {
            return;
        }
        log.info("Reported system event {}", event);
        // Checks in every session of the user and workstation. The flag is true only for SUSPEND;
        // every other event passes false.
        sessionRuntimeEngine.checkInAllUserSessions(user, workstation, event == SystemEvent.SUSPEND);
    }

    /**
     * Returns checked out features for each user@workstation.
     *
     * @return {@link Server} object representing Shadow LM server
     */
    @Override
    public Server status() {
        if(licenseChecker!= null && licenseChecker.isServiceUnavailable()) {
            // While the service is unavailable, the status tree is built by statusUnavailable from
            // the checker's licensing error text instead of from live sessions.
            return unifiedXmlService.statusUnavailable(licenseChecker.getLicensingError());
        }
        return unifiedXmlService.status();
    }

    @Override
    public void registerProducts(Map<String, Product> products) throws ShadowLMServiceException {
        // The availability check runs before the null check, so even a null request fails while
        // licensing or the server connection is down.
        checkServiceAvailability();
        if(products == null) {
            log.debug("Registering feature canceled due to empty request");
            return;
        }
        // Every entry is converted before any feature is stored. Names are trimmed during
        // conversion, so the lookup below uses the trimmed name.
        List<Feature> features = new ArrayList<>();
        for(Map.Entry<String, Product> entry : products.entrySet()) {
            features.add(fromDTO(entry));
        }
        log.info("Registering new features:  {}", features);
        for(Feature f : features){
            // A feature already stored under the same name is merged through mergeFromAgent; an
            // unknown name creates a new feature.
            if(featureService.findByName(f.getName()).isPresent()){
                featureService.mergeFromAgent(f);
            } else {
                featureService.createOrUpdateFeature(f);
            }
        }

        // The whole stored feature list goes to the engine, not just the registered entries, so
        // its limits cover the full configuration.
        sessionRuntimeEngine.reconfigureLimits(featureService.getFeatures());
        log.info("Reconfiguration complete");
    }

    @Override
    public List<Limit> getProducts() throws ShadowLMServiceException {
        checkServiceAvailability();
        log.debug("Retrieving features.");
        final List<Feature> features = featureService.getFeatures();
        // Each feature that has a check-out policy gets the policy that featureService returns for
        // it, and the DTO below is built from that one.
        features.forEach(f -> {
            if (f.getCheckOutPolicy() != null) {
                f.setCheckOutPolicy(featureService.getCheckOutPolicy(f));
            }
        });
        // The deny-to-everyone flag is read once and set on every Limit alike; it is global, not
        // per feature.
        boolean denyToEveryone = rulesService.isDenyToEveryone();
        List<Limit> products = new ArrayList<>();

        for(Feature f : features) {
            Limit prod = new Limit();
            prod.setFeature(new FeatureDTO(f));
            // The check-in policy DTO is always built, while the check-out policy is left unset
            // when the feature has none.
            prod.setCheckInPolicy(new CheckInPolicyDTO(f.getCheckInPolicy()));
            if(f.getCheckOutPolicy() != null){
                prod.setCheckOutPolicy(new CheckOutPolicyDTO(f.getCheckOutPolicy()));
            }
            prod.setLimit(f.getLimit());
            prod.setBlockedByRules(denyToEveryone);
            products.add(prod);
        }
        log.debug("Application list loaded.");
        return products;
    }

    /**
     * Guard for configuration calls, checked in order. A licensing-unavailable state throws the
     * checker's error. A missing product or agent version limit throws LICENSING_APPS_ERROR_TEXT.
     * A connection status of UNKNOWN or ERROR throws its own message. A status other than OK,
     * UNKNOWN or ERROR falls through without an exception.
     */
    private void checkServiceAvailability() throws ShadowLMServiceException {
        if(licenseChecker != null &&licenseChecker.isServiceUnavailable()) {
            throw new ShadowLMServiceException(licenseChecker.getLicensingError());
        }
        if(licenseChecker != null && !licenseChecker.hasProductAgentVersionLimit()){
            throw new ShadowLMServiceException(LICENSING_APPS_ERROR_TEXT);
        }
        if(soldeRiaServerService!=null && !soldeRiaServerService.getConnectionStatus().equals(SoldeRiaServerService.Status.OK)){

            if(soldeRiaServerService.getConnectionStatus().equals(SoldeRiaServerService.Status.UNKNOWN)){
                throw new ShadowLMServiceException("Connection from App Manager to SoldeRia Server is not established yet. Please wait for a few seconds and reload the page.");
            } else if(soldeRiaServerService.getConnectionStatus().equals(SoldeRiaServerService.Status.ERROR)){
                throw new ShadowLMServiceException("App Manager failed to connect to SoldeRia Server. Please configure solderia-app-manager.properties file. "+soldeRiaServerService.getConnectionError());
            }
        }
    }

    @Override
    public void updateProducts(List<Limit> products) throws ShadowLMServiceException {
        checkServiceAvailability();
        log.info("Updating products with {}", products);
        if(products==null) {
            return;
        }
        // A set collapses duplicate features according to Feature equality; Limits without a
        // feature are skipped silently.
        Set<Feature> features = new HashSet<>();
        for(Limit product : products) {
            if(product.getFeature() == null) {
                continue;
            }
            features.add(fromDTO(product));
        }

        log.debug("Updating features {}", features);
        // Storing and reconfiguring share one try block, so a failure in either is logged and
        // wrapped in ShadowLMServiceException. A reconfiguration failure arrives after the
        // features have already been saved.
        try {
            featureService.createOrUpdateFeatures(features);

            sessionRuntimeEngine.reconfigureLimits(featureService.getFeatures());
        }catch (Exception e){
            log.error(e.getMessage(), e);
            throw new ShadowLMServiceException(e);
        }
        log.debug("Update complete");

    }

    @Override
    public void deleteProducts(List<String> names) throws ShadowLMServiceException {
        checkServiceAvailability();
        log.debug("Deleting features {}", names);
        Set<String> failed = new HashSet<>();
        // Each name is handled on its own. A feature is deleted only when it has no license tokens
        // in use; otherwise the thrown exception is caught just below, and the name is logged and
        // added to failed. For example, deleting A with 0 tokens and B with 2 tokens deletes A,
        // then throws a message listing [B].
        for(String featureName : names) {
            try {

                int tokenCount = sessionService.getLicenseTokenUsageForFeature(featureName);
                if(tokenCount ==0){
                    featureService.deleteFeature(featureName);
                }else {
                    throw new RuntimeException(String.format("Failed to delete feature %s, %d sessions still open!",featureName, tokenCount ));
                }
            }catch (Exception ex){
                log.error(ex.getMessage(), ex);
                failed.add(featureName);
            }
        }
        // Reconfiguration runs even when some deletions failed, and its own errors are only
        // logged, so the deletions that succeeded still reach the engine.
        try{
            sessionRuntimeEngine.reconfigureLimits(featureService.getFeatures());
        }catch (Exception ex){
            log.error(ex.getMessage(), ex);
        }
        if(failed.size()>0) {
            throw new ShadowLMServiceException(String.format("Failed to delete features: %s, sessions still open!",failed));
        }
    }

    @Override
    public List<String> getBucketNames() throws ShadowLMServiceException {
        checkServiceAvailability();
        log.debug("Getting buckets.");
        ArrayList<String> names = new ArrayList<>();
        // Returns every BucketDuration name except MINUTE, in the enum's declaration order.
        for (BucketDuration bucketDuration : BucketDuration.values()) {
            if (bucketDuration != BucketDuration.MINUTE) {
                names.add(bucketDuration.name());
            }
        }
        return names;
    }

    @Override
    public CheckInPolicies getCheckInPolicies() throws ShadowLMServiceException {
        checkServiceAvailability();
        log.debug("Retrieving checkin policies.");
        CheckInPolicies checkInPolicies = new CheckInPolicies();
        final List<CheckInPolicy> policies = checkInPolicyService.findAll();
        // Each stored policy becomes one DTO; with no stored policies the wrapper holds an empty
        // list.
        checkInPolicies.setCheckInPolicies(policies.stream().map(CheckInPolicyDTO::new).collect(Collectors.toList()));
        return checkInPolicies;
    }

    @Override
    public CheckOutPolicies getCheckOutPolicies() throws ShadowLMServiceException {
        checkServiceAvailability();
        log.debug("Retrieving checkout policies.");
        CheckOutPolicies checkOutPolicies = new CheckOutPolicies();
        final List<CheckOutPolicy> policies =  checkOutPolicyService.findAll();
        checkOutPolicies.setCheckOutPolicies(policies.stream().map(CheckOutPolicyDTO::new).collect(Collectors.toList()));
        return checkOutPolicies;
    }

    @Override
    public void deleteCheckInPolicies(List<Long> ids)  throws ShadowLMServiceException {
        checkServiceAvailability();
        log.debug("Deleting checkin policies {}", ids);
        // Catches Throwable, so errors as well as exceptions are wrapped. A
        // TransactionSystemException is replaced by its original exception, so the caller sees the
        // underlying failure's message rather than the commit failure's.
        try {
            checkInPolicyService.deletePolicy(ids);
        }catch (Throwable e){
            log.error(e.getMessage(), e);
            if(e instanceof TransactionSystemException){
                e = ((TransactionSystemException) e).getOriginalException();
            }
            throw new ShadowLMServiceException(e.getMessage(),e);
        }
    }

    @Override
    public void deleteCheckOutPolicies(List<Long> ids)  throws ShadowLMServiceException {
        checkServiceAvailability();
        log.debug("Deleting checkout policies {}", ids);
        try {
            checkOutPolicyService.deletePolicy(ids);
        }catch (Throwable e){
            log.error(e.getMessage(), e);
            if(e instanceof TransactionSystemException){
                e = ((TransactionSystemException) e).getOriginalException();
            }
            throw new ShadowLMServiceException(e.getMessage(),e);
        }
    }
    
    @Override
    public void updateCheckInPolicies(CheckInPolicies checkInPolicies) throws ShadowLMServiceException {
        checkServiceAvailability();
        log.info("Configuration update {}",checkInPolicies);
        // A null wrapper or a null list does nothing, but an empty list is still passed on to
        // createOrUpdate.
        if (checkInPolicies == null) {
            return;
        }

        List<CheckInPolicyDTO> list = checkInPolicies.getCheckInPolicies();
        if(list == null){
            return;
        }

        try {
            // Uses the static conversion: names are trimmed and the DTO's pk is carried over to
            // each policy.
            List<CheckInPolicy> newPolicies = list.stream().map(ShadowLMService::fromDTO).collect(Collectors.toList());
            checkInPolicyService.createOrUpdate(newPolicies);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new ShadowLMServiceException(e);
        }
    }

   

    @Override
    public void updateCheckOutPolicies(CheckOutPolicies checkOutPolicies) throws ShadowLMServiceException {
        checkServiceAvailability();
        log.info("Configuration update {}",checkOutPolicies);
        if (checkOutPolicies == null) {
            return;
        }
        List<CheckOutPolicyDTO> list = checkOutPolicies.getCheckOutPolicies();
        if(list == null){
            return;
        }
        try {
            
            // Uses an instance method reference because check-out conversion needs featureService
            // to resolve the additional features to consume.
            List<CheckOutPolicy> newPolicies = list.stream().map(this::fromDTO).collect(Collectors.toList());
            checkOutPolicyService.createOrUpdate(newPolicies);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new ShadowLMServiceException(e);
        }
    }

  

    @Deprecated
    @Override
    public Configuration getConfiguration() throws ShadowLMServiceException {
        checkServiceAvailability();
        log.debug("Get configuration.");

        Configuration configuration = new Configuration();
        // Limits are keyed by feature name; if two features share a name, the later one in the
        // list replaces the earlier.
        configuration.setLimits(getProductMapFromFeatures(featureService.getFeatures()));
        return configuration;
    }


    @Override
    public void releaseHourly() throws ShadowLMServiceException {
        checkServiceAvailability();
        log.info("Forcing hourly release.");
        // Triggers the engine's hourly release on demand.
        sessionRuntimeEngine.releaseHourly();
    }

    @Override
    public void releaseDaily() throws ShadowLMServiceException {
        checkServiceAvailability();
        log.info("Forcing daily release.");
        sessionRuntimeEngine.releaseDaily();
    }



    @Override
    public String getVersion() throws ShadowLMServiceException {
        checkServiceAvailability();
        // Reads Implementation-Version from the manifest of the jar that holds this class's
        // package. It is null when no such attribute is present, and is then reported as "dev".
        String version = this.getClass().getPackage().getImplementationVersion();
        return version == null ? "dev" : version;
    }

    @Override
    public List<Vendor> getVendors(boolean filtered) throws ShadowLMServiceException {
        // The vendor calls skip checkServiceAvailability, so they still work while licensing or
        // the server connection is unavailable.
        return vendorService.getVendorsList(filtered);
    }

    @Override
    public void setVendorFiltered(String name, boolean filtered) throws ShadowLMServiceException {
        try {
            vendorService.setVendorFiltered(name, filtered);
        } catch (Exception e) {
            throw new ShadowLMServiceException(e);
        }
    }

    @Override
    public void setVendorsFiltered(boolean filtered, String... names) throws ShadowLMServiceException {
        try {
            vendorService.setVendorFiltered(filtered, names);
        } catch (Exception e) {
            throw new ShadowLMServiceException(e);
        }
    }

    @Override
    public List<String> getArguments() throws ShadowLMServiceException {
        checkServiceAvailability();
        return rulesService.getArguments();
    }

    @Override
    @WebResult(name="helpMessage")
    public String getHelpMessage(String argument) throws ShadowLMServiceException {
        checkServiceAvailability();
        return rulesService.getHelpMessage(argument);
    }

    @Override
    public List<String> getOperations(String argument) throws ShadowLMServiceException {
        checkServiceAvailability();
        return rulesService.getOperations(argument);
    }

    @Override
    public List<Condition<CheckOutRuleObject, ?, ?>> getConditions() throws ShadowLMServiceException {
        checkServiceAvailability();
        return rulesService.getConditions();
    }

    @Override
    public List<Rule> getRules() throws ShadowLMServiceException {
        checkServiceAvailability();
        return rulesService.getRules();
    }

    @Override
    public void updateRules(List<Rule> rules) throws ShadowLMServiceException {
        checkServiceAvailability();
        rulesService.updateRules(rules);
    }

    @Override
    public void deleteRules(List<Rule> rules) throws ShadowLMServiceException {
        checkServiceAvailability();
        rulesService.deleteRules(rules);
    }

    @Override
    public void updateConditions(List<Condition<CheckOutRuleObject, ?, ?>> conditions) throws ShadowLMServiceException {
        checkServiceAvailability();
        // Every condition's constant value is validated before any condition is stored, so if
        // validation throws for one condition, none of the batch is written.
        conditions.forEach(Condition::validateConstantValue);
        rulesService.updateConditions(conditions);
    }

    @Override
    public void deleteConditions(List<Condition<CheckOutRuleObject, ?, ?>> conditions) throws ShadowLMServiceException {
        checkServiceAvailability();
        rulesService.deleteConditions(conditions);
    }

    @Override
    public List<CheckOutAction> getActions() throws ShadowLMServiceException {
        checkServiceAvailability();
        return rulesService.getActions();
    }

    @Override
    public void updateActions(List<CheckOutAction> actions) throws ShadowLMServiceException {
        checkServiceAvailability();
        rulesService.updateActions(actions);
    }

    @Override
    public void deleteActions(List<CheckOutAction> actions) throws ShadowLMServiceException {
        checkServiceAvailability();
        rulesService.deleteActions(actions);
    }

    /**
     * Returns the feature with its check-out policy replaced by the overload below, which reloads
     * the policy and strips policies from its nested features.
     */
    private Feature prepareForView(Feature f) {
        if(f.getCheckOutPolicy() != null) {
            f.setCheckOutPolicy(prepareForView(f.getCheckOutPolicy()));
        }
        return f;
    }
    
    private CheckInPolicy prepareForView(CheckInPolicy inPol) {
      return inPol;  
    }
    
    private CheckOutPolicy prepareForView(CheckOutPolicy outPol) {
        // Reloads the policy by pk, then clears the check-in and check-out policy on each
        // additional feature to consume, so nested features carry no policies of their own.
        outPol = checkOutPolicyService.findByPk(outPol.getPk());
        outPol.getAdditionalFeaturesToConsume().forEach(feature -> {
            feature.setCheckInPolicy(null);
            feature.setCheckOutPolicy(null);
        });
        return outPol;
    }
    
    @Deprecated
    static CheckInPolicy fromDTO(CheckInPolicyDTO dto){
        String name = dto.getName();
        if(name != null){
            name = name.trim();
        }
        CheckInPolicy checkInPolicy = new CheckInPolicy(name, dto.getReleaseDelayMinutes(), dto.getBucketDuration(), dto.getTimeout(), dto.isCheckInOnSuspension());
        checkInPolicy.setPk(dto.getPk());
        return checkInPolicy;
    }

    @Deprecated
    CheckOutPolicy fromDTO(CheckOutPolicyDTO dto){
        // Additional features are resolved by name against stored features. Names that are not
        // found are dropped silently, and these names are not trimmed, unlike the policy name.
        Set<Feature> featuresToConsume = new HashSet<>();
        if(dto.getAdditionalFeaturesToConsume()!=null) {
            for (FeatureDTO featDTO : dto.getAdditionalFeaturesToConsume()) {
                featureService.findByName(featDTO.getName()).ifPresent(featuresToConsume::add);
            }
        }
        String name = dto.getName();
        if(name!=null){
            name = name.trim();
        }
        CheckOutPolicy checkOutPolicy = new CheckOutPolicy(name, dto.isBlockAnotherVersionInSuit(), dto.getLicenseConsumedBy(), featuresToConsume);
        checkOutPolicy.setPk(dto.getPk());
        return checkOutPolicy;
    }

    @Deprecated
    Feature fromDTO(FeatureDTO dto) {
        String name = dto.getName();
        if(name!=null){
            name = name.trim();
        }
        // findOrCreateVendor may create a vendor as a side effect of converting the DTO.
        return new Feature(dto.getPk(), name, dto.getDescription(), vendorService.findOrCreateVendor(dto.getVendor()), dto.getVersion());
    }

    @Deprecated
    Feature fromDTO(Limit dto) {
        final Feature feature = fromDTO(dto.getFeature());
        feature.setLimit(dto.getLimit());
        CheckInPolicyDTO checkInPolicy = dto.getCheckInPolicy();
        // A policy is attached only when its DTO carries a pk, so a Limit can link only to an
        // existing policy, and a DTO without a pk is ignored.
        if (checkInPolicy!=null && checkInPolicy.getPk()!=null) {
            feature.setCheckInPolicy(fromDTO(checkInPolicy));
        }
        CheckOutPolicyDTO checkOutPolicy = dto.getCheckOutPolicy();
        if (checkOutPolicy!=null && checkOutPolicy.getPk()!=null) {
            feature.setCheckOutPolicy(fromDTO(checkOutPolicy));
        }
        return feature;
    }

    @Deprecated
    Feature fromDTO(Map.Entry<String, Product> entry) {
        String name = entry.getKey();
        if(name!=null){
            name = name.trim();
        }
        Product product = entry.getValue();
        Feature feature = new Feature(null, name, product.getDescription(), vendorService.findOrCreateVendor(product.getVendor()), product.getVersion());
        feature.setLimit(product.getLimit());
        feature.setApplicationPath(product.getApplicationPath());
        feature.setInterceptionType(product.getInterceptionType());
        feature.setInterceptionParams(product.getInterceptionParams());
        return feature;
    }

 
    @Deprecated
    static Map<String, Product> getProductMapFromFeatures(List<Feature> features) {
        Map<String, Product> products = new HashMap<>();
        for (Feature f : features) {
            products.put(f.getName(), new Product(f));
        }
        return products;
    }

    @Deprecated
    protected static List<Limit> getLimitsFromFeatures(List<Feature> features) {
        List<Limit> limits = new ArrayList<>();
        for (Feature f : features) {
            limits.add(new Limit(f));
        }
        return limits;
    }

    @Deprecated
    protected List<Feature> getFeaturesFromLimits(List<Limit> products) {
        List<Feature> features = new ArrayList<>();
        for(Limit p : products) {
            features.add(fromDTO(p));
        }
        return features;
    }

}
