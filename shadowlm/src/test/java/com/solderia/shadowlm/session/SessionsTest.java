/*
 * Exercises license check-out, check-in, release, heartbeat and session reporting through the
 * service returned by service(), with some beans fetched by bean(). The class setup stores a
 * condition and a rule that allow this class's vendor, and the teardown deletes them. Each test
 * stores its own products and policies through the helpers below, uses user and product names that
 * no other test uses, and then reads session status back through SessionService. Some releases
 * finish after the triggering call returns, so tests poll with await, which gives up after five
 * seconds.
 */
package com.solderia.shadowlm.session;

import static com.solderia.shadowlm.ServiceTestSupport.bean;
import static com.solderia.shadowlm.ServiceTestSupport.service;
import static com.solderia.shadowlm.configuration.LicenseConsumedBy.PROCESS;
import static com.solderia.shadowlm.configuration.LicenseConsumedBy.USER_AT_WORKSTATION;
import static com.solderia.shadowlm.configuration.LicenseConsumedBy.WORKSTATION;
import static com.solderia.shadowlm.session.SessionStatus.OPEN;
import static com.solderia.shadowlm.session.SessionStatus.SCHEDULED_FOR_RELEASE;
import static com.solderia.shadowlm.session.dto.CheckOutResult.ALREADY_CHECKED_OUT;
import static com.solderia.shadowlm.session.dto.CheckOutResult.DENIED;
import static com.solderia.shadowlm.session.dto.CheckOutResult.GRANTED;
import static com.solderia.shadowlm.session.dto.CheckOutResult.UNLIMITED;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solderia.shadowlm.configuration.BucketDuration;
import com.solderia.shadowlm.configuration.CheckInPolicy;
import com.solderia.shadowlm.configuration.CheckOutPolicy;
import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.FeatureService;
import com.solderia.shadowlm.configuration.LicenseConsumedBy;
import com.solderia.shadowlm.heartbeat.HeartbeatService;
import com.solderia.shadowlm.rules.CheckOutRuleObject;
import com.solderia.shadowlm.rules.Condition;
import com.solderia.shadowlm.rules.Rule;
import com.solderia.shadowlm.rules.dto.CheckOutResultWithSettings;
import com.solderia.shadowlm.service.ShadowLMServiceException;
import com.solderia.shadowlm.service.dto.CheckInPolicies;
import com.solderia.shadowlm.service.dto.CheckInPolicyDTO;
import com.solderia.shadowlm.service.dto.CheckOutPolicies;
import com.solderia.shadowlm.service.dto.CheckOutPolicyDTO;
import com.solderia.shadowlm.service.dto.Limit;
import com.solderia.shadowlm.session.dto.CheckOutResult;
import com.solderia.shadowlm.session.dto.SessionKey;
import com.solderia.shadowlm.session.flow.SessionRuntimeEngine;
import com.solderia.shadowlm.vendor.Vendor;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.xml.bind.JAXB;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Check-out, check-in and release, heartbeat and sync through the service's
 * operations, with the rules they rest on. Products, users and policies are named "A-..."/"a-...".
 */
public class SessionsTest {

    /**
     * Every product here is stored under this vendor, and allowCondition matches it with the
     * equals operation, so only this vendor's check-outs meet the allowing rule.
     */
    private static final String VENDOR = "A-Vendor";
    /**
     * Kept in static fields so removeTheRule can delete the same condition and rule that setup
     * stored.
     */
    private static Condition<CheckOutRuleObject, ?, ?> allowCondition;
    private static Rule allowRule;
    /**
     * Shared by most tests: no bucket and a zero-minute delay, so a check-in leads to release
     * without waiting for a tick.
     */
    private static CheckInPolicyDTO releaseAtOnce;
    /**
     * Shared check-out policy: each user at a workstation consumes a token, and other versions are
     * not blocked.
     */
    private static CheckOutPolicyDTO perUser;

    /**
     * Runs once before any test, so the allowing rule exists before the first check-out.
     */
    @BeforeClass
    @SuppressWarnings("unchecked")
    public static void allowTheTestVendor() throws Exception {
        // The rule "Everyone" (made by RulesService.init) denies every check-out. As an admin would,
        // allow this class's vendor by a more specific rule (one condition), leaving "Everyone" as is.
        allowCondition = fromXml(Condition.class, "<condition><argumentName>vendor</argumentName><operationName>equals</operationName>"
                + "<constantValue>" + VENDOR + "</constantValue></condition>");
        // The rule below refers to this condition by the value of its "pk" field, read after this
        // call, so the condition is stored first.
        service().updateConditions(singletonList(allowCondition));
        // Picks the stored action named "Allow" by reading its private "name" field; get() throws
        // NoSuchElementException if no such action exists.
        Object allow = service().getActions().stream().filter(a -> "Allow".equals(field(a, "name"))).findFirst().get();
        // The rule links the condition and the action by their pk values, as list entries in its
        // XML.
        allowRule = fromXml(Rule.class, "<rule><name>A-Allow</name><conditions><pk>" + field(allowCondition, "pk") + "</pk></conditions>"
                + "<actions><pk>" + field(allow, "pk") + "</pk></actions></rule>");
        service().updateRules(singletonList(allowRule));
        // Stored once and reused by the tests, so each product that names this policy shares one
        // stored check-in policy.
        releaseAtOnce = inPolicy("A-AtOnce", BucketDuration.NONE, 0);
        perUser = outPolicy("A-PerUser", false, USER_AT_WORKSTATION);
    }

    /**
     * Deletes the rule before the condition it refers to, the reverse of the order of creation.
     */
    @AfterClass
    public static void removeTheRule() throws Exception {
        service().deleteRules(singletonList(allowRule));
        service().deleteConditions(singletonList(allowCondition));
    }

    // Limit reached -> DENIED with the denied.by.limit text; the release gives the token back.
    @Test
    public void aLimitDeniesAndAReleaseGivesTheTokenBack() throws Exception {
        // Limit 1: a single token, held by whichever user checks out first.
        String p = product("A-Limited", VENDOR, null, 1, releaseAtOnce, perUser);
        assertEquals(GRANTED, checkOut("a-lim1", p));
        // A second check-out by the same user, workstation and process returns
        // ALREADY_CHECKED_OUT, not DENIED.
        assertEquals(ALREADY_CHECKED_OUT, checkOut("a-lim1", p));
        // checkOutWithRules also returns the message text, which plain checkOut does not.
        CheckOutResultWithSettings denied = service().checkOutWithRules("a-lim2", "a-lim2-ws", "1", p, null);
        assertEquals(DENIED, denied.getResult());
        assertEquals("Limit Reached", denied.getMessage());
        // A denied check-out leaves no session behind for that user.
        assertNull(status("a-lim2", p));

        checkIn("a-lim1", p);
        // Release can finish after checkIn returns, so the test waits until the session is gone
        // before checking out again.
        awaitClosed("a-lim1", p);
        assertEquals(GRANTED, checkOut("a-lim2", p));
    }

    // A product with no version and no description (so no version to detect) keeps its limit.
    @Test
    public void aProductWithoutVersionOrDescriptionKeepsItsLimit() throws Exception {
        // Built by hand because the product helper always sets a description; here both the
        // description and the version are null.
        Limit product = new Limit(new Feature(null, "A-Plain", null, vendor(VENDOR), null));
        product.setLimit(1);
        product.setCheckInPolicy(releaseAtOnce);
        product.setCheckOutPolicy(perUser);
        service().updateProducts(singletonList(product));
        assertEquals(GRANTED, checkOut("a-plain1", "A-Plain"));
        assertEquals(DENIED, checkOut("a-plain2", "A-Plain"));
    }

    // A new limit keeps the tokens in use; a limit below -1 is stored as -1, unlimited; unknown products are unlimited.
    @Test
    public void aLimitChangeKeepsTheUsageAndNegativeOrUnknownMeansUnlimited() throws Exception {
        // Traced: a-chg1 holds 1 of 1, the limit is raised to 2, a-chg2 takes the second token,
        // and a-chg3 is denied at 2 of 2.
        String p = product("A-Changed", VENDOR, null, 1, releaseAtOnce, perUser);
        assertEquals(GRANTED, checkOut("a-chg1", p));
        setLimit(p, 2);
        assertEquals(GRANTED, checkOut("a-chg2", p));
        assertEquals(DENIED, checkOut("a-chg3", p));

        // Any value below -1 is stored as -1; the check-out then returns UNLIMITED yet still opens
        // a session.
        setLimit(p, -5);
        assertEquals(Integer.valueOf(-1), limitOf(p).getLimit());
        assertEquals(UNLIMITED, checkOut("a-chg3", p));
        assertEquals(OPEN, status("a-chg3", p));
        // A product that was never stored is also UNLIMITED, but no session is recorded for it.
        assertEquals(UNLIMITED, checkOut("a-chg3", "A-Unknown"));
        assertNull(status("a-chg3", "A-Unknown"));
    }

    // A WORKSTATION seat is shared by the users of the workstation; the token goes back with the last one.
    @Test
    public void aWorkstationSeatIsSharedUntilItsLastUserChecksIn() throws Exception {
        // Two users on workstation "a-seat-ws" (processes "1" and "2") share the single token,
        // while a-seat3 on its own workstation is denied.
        String p = product("A-Seat", VENDOR, null, 1, releaseAtOnce, outPolicy("A-PerWorkstation", false, WORKSTATION));
        assertEquals(GRANTED, service().checkOut("a-seat1", "a-seat-ws", "1", p, null));
        assertEquals(GRANTED, service().checkOut("a-seat2", "a-seat-ws", "2", p, null));
        assertEquals(DENIED, checkOut("a-seat3", p));

        // Once a-seat1 is gone, a-seat2 still holds the seat, so a-seat3 stays denied until
        // a-seat2 checks in as well.
        service().checkIn("a-seat1", "a-seat-ws", "1", p, null);
        awaitClosed("a-seat1", "a-seat-ws", p);
        assertEquals(OPEN, status("a-seat2", "a-seat-ws", p));
        assertEquals(DENIED, checkOut("a-seat3", p));

        service().checkIn("a-seat2", "a-seat-ws", "2", p, null);
        awaitClosed("a-seat2", "a-seat-ws", p);
        assertEquals(GRANTED, checkOut("a-seat3", p));
    }

    // blockAnotherVersionInSuit denies another version of the vendor's products for that user, taking no token.
    @Test
    public void aVersionPolicyBlocksAnotherVersionOfTheVendor() throws Exception {
        // The older version is unlimited (-1), and the newer one has limit 1 and a policy that
        // blocks other versions for the same user.
        String older = product("A-Suite-Old", VENDOR, "2019", -1, releaseAtOnce, perUser);
        String newer = product("A-Suite-New", VENDOR, "2020", 1, releaseAtOnce, outPolicy("A-OneVersion", true, USER_AT_WORKSTATION));
        assertEquals(UNLIMITED, checkOut("a-ver1", older));
        CheckOutResultWithSettings denied = service().checkOutWithRules("a-ver1", "a-ver1-ws", "1", newer, null);
        assertEquals(DENIED, denied.getResult());
        assertEquals("Another version of software is running", denied.getMessage());

        // a-ver2 still gets the newer product's single token, which shows that the denial of
        // a-ver1 consumed none.
        assertEquals(GRANTED, checkOut("a-ver2", newer));
        checkIn("a-ver2", newer);
        checkIn("a-ver1", older);
        awaitClosed("a-ver2", newer);
        awaitClosed("a-ver1", older);
        // With both sessions released, a-ver1 has no other version open, so the block no longer
        // applies.
        assertEquals(GRANTED, checkOut("a-ver1", newer));
    }

    // Additional features are consumed with the product (all or nothing) and released with it.
    @Test
    public void additionalFeaturesAreConsumedAndReleasedWithTheProduct() throws Exception {
        // A feature to consume must keep the default check-out policy (CheckOutPolicyService.createOrUpdate).
        String extra = product("A-Extra", VENDOR, null, 1, releaseAtOnce, null);
        // Traced: a-add1 takes 1 of 2 main tokens and the only extra token; a-add2 is then denied
        // the extra on its own, and denied main too with "Limit Reached", although main has a
        // token left, because the extra cannot be taken with it.
        String main = product("A-Main", VENDOR, null, 2, releaseAtOnce, outPolicy("A-WithExtra", false, USER_AT_WORKSTATION, extra));
        assertEquals(GRANTED, checkOut("a-add1", main));
        assertEquals(DENIED, checkOut("a-add2", extra));
        CheckOutResultWithSettings denied = service().checkOutWithRules("a-add2", "a-add2-ws", "1", main, null);
        assertEquals(DENIED, denied.getResult());
        assertEquals("Limit Reached", denied.getMessage());

        checkIn("a-add1", main);
        awaitClosed("a-add1", main);
        // Releasing main also gave back the extra's token.
        assertEquals(GRANTED, checkOut("a-add2", extra));
    }

    // With a release delay the token stays held; checking out again cancels the pending release.
    @Test
    public void aDelayedCheckInHoldsTheTokenAndACheckOutCancelsIt() throws Exception {
        // A 30-minute delay keeps the released session SCHEDULED_FOR_RELEASE well past the end of
        // the test, and the token stays held meanwhile.
        String p = product("A-Delayed", VENDOR, null, 1, inPolicy("A-Delay30", BucketDuration.NONE, 30), perUser);
        assertEquals(GRANTED, checkOut("a-del1", p));
        checkIn("a-del1", p);
        assertEquals(SCHEDULED_FOR_RELEASE, status("a-del1", p));
        assertEquals(DENIED, checkOut("a-del2", p));

        // The scheduled session counts as checked out, and this check-out puts it back to OPEN.
        assertEquals(ALREADY_CHECKED_OUT, checkOut("a-del1", p));
        assertEquals(OPEN, status("a-del1", p));
    }

    // A duplicate of a session for another user keeps the shared tokens, additional ones included, until it is closed too.
    @Test
    public void aDuplicatedSessionKeepsItsTokensUntilTheLastIsClosed() throws Exception {
        // Limits of 5 keep the limit out of the way, so only the token counts are under test.
        String extra = product("A-DupExtra", VENDOR, null, 5, releaseAtOnce, null);
        String main = product("A-DupMain", VENDOR, null, 5, releaseAtOnce, outPolicy("A-DupWithExtra", false, USER_AT_WORKSTATION, extra));
        assertEquals(GRANTED, checkOut("a-dup1", main));
        SessionService sessions = bean(SessionService.class);
        Session first = sessions.findAllUserSessions("a-dup1-ws", "a-dup1").get(0);
        // The duplicate is a second session for a-dup2, made from a-dup1's session.
        Session second = sessions.duplicateSessionForOtherUser(first, "a-dup2");
        sessions.closeSession(first, true);
        // After the first session is closed the duplicate still holds the extra feature's token,
        // so the count is 1, not 0.
        int extraTokensKept = sessions.getLicenseTokenUsageForFeature(extra);
        sessions.closeSession(second, true);
        assertEquals(1, extraTokensKept);
        // Closing the last session returns the tokens for both main and extra.
        assertEquals(0, sessions.getLicenseTokenUsageForFeature(main) + sessions.getLicenseTokenUsageForFeature(extra));
    }

    // An ended session whose product is no longer stored follows the default check-in policy.
    @Test
    public void aSessionOfARemovedProductIsReleased() {
        // The session is built in memory and never stored, and "A-Removed" is never stored as a
        // product, so isReleased has no product policy to use.
        Session session = new Session("A-Removed", VENDOR, null, "a-rem", "a-rem-ws", "1", USER_AT_WORKSTATION, null);
        Calendar end = Calendar.getInstance();
        // An end one hour in the past means that the check-in was long ago.
        end.add(Calendar.HOUR, -1);
        session.setEnd(end);
        assertTrue(bean(FeatureService.class).isReleased(session));
    }

    // Bucketed check-ins are released by their own tick; a delay crossing the hour waits one tick more.
    @Test
    public void bucketedCheckInsAreReleasedByTheirOwnTick() throws Exception {
        // Minute bucket with no delay, hour bucket with a 60-minute delay, and day bucket with no
        // delay, each with limit 1.
        String minute = product("A-Bucket-Minute", VENDOR, null, 1, inPolicy("A-Minute", BucketDuration.MINUTE, 0), perUser);
        String hour = product("A-Bucket-Hour", VENDOR, null, 1, inPolicy("A-Hour60", BucketDuration.HOUR, 60), perUser);
        String day = product("A-Bucket-Day", VENDOR, null, 1, inPolicy("A-Day", BucketDuration.DAY, 0), perUser);
        // Check-outs and check-ins below must all fall in the same minute bucket before the ticks
        // are called by hand.
        keepClearOfATick();
        for (String p : Arrays.asList(minute, hour, day)) {
            assertEquals(GRANTED, checkOut("a-bkt", p));
            checkIn("a-bkt", p);
            assertEquals(SCHEDULED_FOR_RELEASE, status("a-bkt", p));
        }
        SessionRuntimeEngine engine = bean(SessionRuntimeEngine.class);
        // After one hourly and one minute tick only the minute session is released; the hour
        // session's 60-minute delay reaches into the next hour, so it waits for a second hourly
        // tick.
        engine.releaseHourly();
        engine.releaseEveryMinute();
        awaitClosed("a-bkt", minute);
        assertEquals(SCHEDULED_FOR_RELEASE, status("a-bkt", hour));
        assertEquals(SCHEDULED_FOR_RELEASE, status("a-bkt", day));

        engine.releaseHourly();
        awaitClosed("a-bkt", hour);
        assertEquals(SCHEDULED_FOR_RELEASE, status("a-bkt", day));

        // Only the daily tick releases the day bucket; the new user then gets the freed single
        // token.
        engine.releaseDaily();
        awaitClosed("a-bkt", day);
        assertEquals(GRANTED, checkOut("a-bkt2", day));
    }

    // A check-out takes the session out of its bucket, so a check-in into the next bucket is not released a tick early.
    @Test
    public void aCheckOutTakesTheSessionOutOfItsBucket() throws Exception {
        // The policy DTO is kept because it is changed and stored again below.
        CheckInPolicyDTO policy = inPolicy("A-Rebucket", BucketDuration.MINUTE, 0);
        String p = product("A-Rebucket", VENDOR, null, 1, policy, perUser);
        keepClearOfATick();
        assertEquals(GRANTED, checkOut("a-reb", p));
        checkIn("a-reb", p);
        // Checking out again takes the scheduled session out of its minute bucket.
        assertEquals(ALREADY_CHECKED_OUT, checkOut("a-reb", p));
        policy.setReleaseDelayMinutes(1);
        // The fetched DTO carries its pk, so this updates the stored policy to a one-minute delay
        // instead of adding a new one.
        service().updateCheckInPolicies(new CheckInPolicies(singletonList(policy)));
        checkIn("a-reb", p);
        // The new check-in has a one-minute delay, so this minute tick must not release it; the
        // sleep gives a wrong release time to show before the assertion.
        bean(SessionRuntimeEngine.class).releaseEveryMinute();
        Thread.sleep(1000);
        assertEquals(SCHEDULED_FOR_RELEASE, status("a-reb", p));
    }

    // reportSessions / reportConsumedLicenses check out what is reported and check in what is not.
    @Test
    public void reportsCheckOutReportedAndCheckInUnreportedSessions() throws Exception {
        String one = product("A-Sync-One", VENDOR, null, 1, releaseAtOnce, perUser);
        String two = product("A-Sync-Two", VENDOR, null, 1, releaseAtOnce, perUser);
        // A report of sessions that are not open checks them out and returns a result with a
        // non-null configuration time.
        assertNotNull(service().reportSessions(singletonList(key(one, "a-sync"))).getConfigurationLastModified());
        await("reported session checked out", () -> status("a-sync", one) == OPEN);

        // Reporting only product two checks in the unreported product one and checks out two.
        service().reportSessions(singletonList(key(two, "a-sync")));
        await("unreported checked in, reported checked out", () -> status("a-sync", one) == null && status("a-sync", two) == OPEN);

        // reportConsumedLicenses reverses that for the user's workstation: one is checked out and
        // two is checked in.
        service().reportConsumedLicenses("a-sync", "a-sync-ws", singletonList(one));
        await("licenses synchronized", () -> status("a-sync", one) == OPEN && status("a-sync", two) == null);
    }

    // A product open in two processes does not stop reportConsumedLicenses.
    @Test
    public void aReportOfAProductOpenInTwoProcessesChecksOutTheRest() throws Exception {
        // Per-process consumption and unlimited limits let the same user hold p in processes "1"
        // and "2".
        String p = product("A-TwoProcesses", VENDOR, null, -1, releaseAtOnce, outPolicy("A-PerProcess", false, PROCESS));
        String other = product("A-TwoProcesses-Other", VENDOR, null, -1, releaseAtOnce, perUser);
        service().checkOut("a-proc", "a-proc-ws", "1", p, null);
        service().checkOut("a-proc", "a-proc-ws", "2", p, null);
        // Both p sessions are reported within one product list; the report must still check out
        // the other product and leave both p sessions open.
        service().reportConsumedLicenses("a-proc", "a-proc-ws", Arrays.asList(p, other));
        await("the other product checked out", () -> status("a-proc", other) == OPEN);
        assertEquals(2, bean(SessionService.class).findAllUserSessions("a-proc-ws", "a-proc").stream().filter(s -> p.equals(s.getFeatureName())).count());
    }

    // The heartbeat check checks in sessions silent for longer than the policy's timeout, and only those.
    @Test
    public void aHeartbeatTimeOutChecksInSilentSessionsOnly() throws Exception {
        // Unlimited, so both users get a session and only the timeout decides which one is closed.
        String p = product("A-Beat", VENDOR, null, -1, releaseAtOnce, perUser);
        checkOut("a-beat1", p);
        checkOut("a-beat2", p);
        SessionRepository sessions = bean(SessionRepository.class);
        for (String user : Arrays.asList("a-beat1", "a-beat2")) {
            for (Session session : bean(SessionService.class).findAllUserSessions(user + "-ws", user)) {
                Calendar start = Calendar.getInstance();
                start.add(Calendar.MINUTE, -10); // the policy's timeout is the default 5 minutes
                session.setStart(start);
                // The backdated start is saved to the repository, so the heartbeat check sees it.
                sessions.save(session);
            }
        }
        // Only a-beat1's session is reported, so a-beat2's session alone stays silent for longer
        // than the timeout.
        service().reportSessions(singletonList(key(p, "a-beat1")));

        bean(HeartbeatService.class).heartbeatCheck();
        awaitClosed("a-beat2", p);
        assertEquals(OPEN, status("a-beat1", p));
    }

    /** ReleaseSessionsJob ticks at every minute (hour, day) boundary: keep clear of one. */
    private static void keepClearOfATick() throws InterruptedException {
        // Example: at 57 seconds it sleeps (61 - 57) * 1000 = 4000 ms, which lands about one
        // second into the next minute; before 55 seconds it returns at once.
        LocalTime time = LocalTime.now();
        if (time.getSecond() >= 55) {
            Thread.sleep((61 - time.getSecond()) * 1000L);
        }
    }

    /**
     * Every helper call uses workstation user + "-ws" and process "1", so repeated calls for one
     * user refer to the same session.
     */
    private static CheckOutResult checkOut(String user, String product) {
        return service().checkOut(user, user + "-ws", "1", product, null);
    }

    private static void checkIn(String user, String product) {
        service().checkIn(user, user + "-ws", "1", product, null);
    }

    /**
     * Built with the same workstation and process as checkOut, so a reported key names the same
     * session that checkOut opens.
     */
    private static SessionKey key(String product, String user) {
        return new SessionKey(product, null, user, user + "-ws", "1");
    }

    /** Status of the user's open or scheduled session of the product; null when there is none. */
    private static SessionStatus status(String user, String product) {
        return status(user, user + "-ws", product);
    }

    /**
     * The product name is matched without regard to case, and findFirst returns the status of only
     * the first matching session.
     */
    private static SessionStatus status(String user, String workstation, String product) {
        return bean(SessionService.class).findAllUserSessions(workstation, user).stream()
                .filter(s -> product.equalsIgnoreCase(s.getFeatureName())).map(Session::getStatus).findFirst().orElse(null);
    }

    private static void awaitClosed(String user, String product) throws InterruptedException {
        awaitClosed(user, user + "-ws", product);
    }

    /**
     * Done when the status helper returns null, meaning no open or scheduled session is left for
     * that product.
     */
    private static void awaitClosed(String user, String workstation, String product) throws InterruptedException {
        await(product + " of " + user + " released", () -> status(user, workstation, product) == null);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms; a condition that is already true returns without sleeping, and after
        // 5000 ms the assertion fails with the text in what.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }

    /**
     * Stores the product through updateProducts and returns its name, which the tests then use as
     * the product key.
     */
    private static String product(String name, String vendor, String version, int limit, CheckInPolicyDTO in, CheckOutPolicyDTO out)
            throws ShadowLMServiceException {
        Limit product = new Limit(new Feature(null, name, "A test product", vendor(vendor), version));
        product.setLimit(limit);
        product.setCheckInPolicy(in);
        // A null check-out policy leaves the product with the default one.
        product.setCheckOutPolicy(out);
        service().updateProducts(singletonList(product));
        return name;
    }

    private static Vendor vendor(String name) {
        Vendor vendor = new Vendor();
        vendor.setName(name);
        return vendor;
    }

    private static Limit limitOf(String product) throws ShadowLMServiceException {
        // get() throws NoSuchElementException when no stored product has this name.
        return service().getProducts().stream().filter(l -> product.equals(l.getFeature().getName())).findFirst().get();
    }

    /**
     * Changes the fetched stored Limit and writes it back, so its other settings stay as they
     * were.
     */
    private static void setLimit(String product, int limit) throws ShadowLMServiceException {
        Limit stored = limitOf(product);
        stored.setLimit(limit);
        service().updateProducts(singletonList(stored));
    }

    private static CheckInPolicyDTO inPolicy(String name, BucketDuration bucket, int delay) throws ShadowLMServiceException {
        // Both trailing constructor arguments are passed as null.
        return inPolicy(new CheckInPolicy(name, delay, bucket, null, null));
    }

    private static CheckInPolicyDTO inPolicy(CheckInPolicy policy) throws ShadowLMServiceException {
        service().updateCheckInPolicies(new CheckInPolicies(singletonList(new CheckInPolicyDTO(policy))));
        // Finds the stored DTO by pk when the entity has one, else by name.
        return service().getCheckInPolicies().getCheckInPolicies().stream()
                .filter(p -> policy.getPk() != null ? policy.getPk().equals(p.getPk()) : policy.getName().equals(p.getName()))
                .findFirst().get();
    }

    private static CheckOutPolicyDTO outPolicy(String name, boolean blockOtherVersions, LicenseConsumedBy by, String... toConsume)
            throws ShadowLMServiceException {
        // Each name to consume becomes a Feature through its one-argument constructor, collected
        // into a set.
        CheckOutPolicy policy = new CheckOutPolicy(name, blockOtherVersions, by,
                Arrays.stream(toConsume).map(Feature::new).collect(Collectors.toSet()));
        service().updateCheckOutPolicies(new CheckOutPolicies(singletonList(new CheckOutPolicyDTO(policy))));
        // Returns the stored DTO with that name, so the caller can pass it to product().
        return service().getCheckOutPolicies().getCheckOutPolicies().stream().filter(p -> name.equals(p.getName())).findFirst().get();
    }

    /** The rule entities carry their values in fields only, as their XML does: build them from XML. */
    private static <T> T fromXml(Class<T> type, String xml) {
        // JAXB.unmarshal reads the XML string into a new instance of the given type.
        return JAXB.unmarshal(new StringReader(xml), type);
    }

    private static Object field(Object entity, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not at its superclasses.
            Field field = entity.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(entity);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure, such as a missing field, is rethrown unchecked, so a setup
            // error stops the test.
            throw new IllegalStateException(e);
        }
    }
}
