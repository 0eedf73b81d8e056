/*
 * Tests how the service's rule operations list, store, change and delete conditions, actions and
 * rules, and how check-out applies those rules. Each test builds its rules through its own
 * TemporaryRules, which the @After method closes, so no rule outlives its test. Without rules of
 * its own, a test meets the JVM-wide "Everyone" rule, which denies every check-out. Tests that
 * expect a grant therefore call rules.allow(APP) first. Tests that leave a session open check it
 * in again.
 */
package com.solderia.shadowlm.rules;

import static com.solderia.shadowlm.ServiceTestSupport.bean;
import static com.solderia.shadowlm.ServiceTestSupport.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solderia.shadowlm.ServiceTestSupport;
import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.rules.dto.CheckOutResultWithSettings;
import com.solderia.shadowlm.service.dto.Limit;
import com.solderia.shadowlm.service.dto.Product;
import com.solderia.shadowlm.session.dto.CheckOutResult;
import com.solderia.shadowlm.session.dto.SessionKey;
import com.solderia.shadowlm.solderiaServer.SoldeRiaConfigurationUpdater;
import com.solderia.shadowlm.vendor.Vendor;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rule operations, and the rules as check-out applies them.
 */
public class RulesTest {

    /**
     * The one product that every check-out here targets; it is also the constant of the
     * "application" conditions.
     */
    private static final String APP = "cRulesApp";

    /**
     * JUnit makes a new instance for each test method, so each test gets an empty TemporaryRules.
     */
    private final TemporaryRules rules = new TemporaryRules();

    @BeforeClass
    public static void registerProduct() throws Exception {
        // Registered once for the class because checkOut below needs a known product; the product
        // has no limit, so allowed check-outs answer UNLIMITED.
        register(APP, "cRulesVendor");
    }

    /** Registers a product as an agent does; the other test classes use it too. */
    public static void register(String product, String vendor) throws Exception {
        // Builds a Feature for the product, with description product + " app" and the given
        // vendor, and registers it as a single-entry map keyed by the product name.
        Vendor v = new Vendor();
        v.setName(vendor);
        service().registerProducts(Collections.singletonMap(product, new Product(new Feature(null, product, product + " app", v, null))));
    }

    @After
    public void removeRules() throws Exception {
        // Deletes this test's rules, then their conditions, then their actions, so the next test
        // starts from the "Everyone" deny again.
        rules.close();
    }

    /**
     * Check-out through the rules at the fixed workstation "cRulesWs" with version "1"; tests that
     * expect a grant check in with the same values.
     */
    private static CheckOutResultWithSettings checkOut(String user) {
        return service().checkOutWithRules(user, "cRulesWs", "1", APP, null);
    }

    @Test
    public void argumentsHaveOperationsAndHelp() throws Exception {
        List<String> arguments = service().getArguments();
        // The list is compared in order, so a new argument or a reordering breaks this test.
        assertEquals(Arrays.asList("time", "application", "username", "workstation", "groups", "version", "vendor"), arguments);
        for (String argument : arguments) {
            assertFalse(argument, service().getOperations(argument).isEmpty());
            // Each argument's help text has to carry its own name in bold.
            assertTrue(argument, service().getHelpMessage(argument).contains("<b>" + argument + "</b>"));
        }
        assertEquals(Arrays.asList("after", "before", "matchesCron"), service().getOperations("time"));
        assertEquals(Arrays.asList("include", "empty"), service().getOperations("groups"));
        assertEquals(Arrays.asList("equals", "startsWith", "endsWith"), service().getOperations("username"));
        assertNull(service().getHelpMessage("cNoSuchArgument"));
    }

    @Test
    public void conditionsRulesAndActionsAreStoredChangedAndDeleted() throws Exception {
        // The action and both conditions are stored before the rule that refers to them.
        CheckOutAction action = new CheckOutAction();
        action.name = "cCrudAction";
        service().updateActions(Collections.singletonList(action));
        Condition<CheckOutRuleObject, ?, ?> byUser = new Condition<>(), byWorkstation = new Condition<>();
        byUser.argumentName = "username";
        byUser.operationName = "startsWith";
        byUser.constantValue = "cCrud";
        byWorkstation.argumentName = "workstation";
        byWorkstation.operationName = "equals";
        byWorkstation.constantValue = "cCrudWs";
        service().updateConditions(Arrays.asList(byUser, byWorkstation));
        Rule rule = new Rule();
        rule.name = "cCrudRule";
        rule.conditions = Arrays.asList(byUser, byWorkstation);
        rule.actions = Collections.singletonList(action);
        service().updateRules(Collections.singletonList(rule));

        // find matches on pk, so this depends on updateActions and updateRules filling in the pk
        // of the objects passed to them; runAt was never set and is stored as Application.
        assertEquals(RunAt.Application, find(service().getActions(), action).runAt); // the default
        assertTrue(service().getConditions().containsAll(Arrays.asList(byUser, byWorkstation)));
        Rule stored = find(service().getRules(), rule);
        assertEquals(Arrays.asList(byUser, byWorkstation), stored.conditions);
        assertEquals(Collections.singletonList(action), stored.actions);

        // Renaming and saving the stored rule changes the same rule by pk; it adds no new one.
        stored.name = "cCrudRenamed";
        service().updateRules(Collections.singletonList(stored));
        assertEquals("cCrudRenamed", find(service().getRules(), rule).name);

        // Deleting a condition or an action that a rule uses takes it out of the rule first.
        service().deleteConditions(Collections.singletonList(byUser));
        service().deleteActions(Collections.singletonList(action));
        stored = find(service().getRules(), rule);
        assertEquals(Collections.singletonList(byWorkstation), stored.conditions);
        assertTrue(stored.actions.isEmpty());
        assertFalse(service().getConditions().contains(byUser));
        assertFalse(service().getActions().contains(action));

        // The rule goes first, then the condition that it still used.
        service().deleteRules(Collections.singletonList(stored));
        service().deleteConditions(Collections.singletonList(byWorkstation));
        assertFalse(service().getRules().stream().anyMatch(r -> r.pk.equals(rule.pk)));
        assertFalse(service().getConditions().contains(byWorkstation));
    }

    @Test
    public void timeConditionsThatCannotBeReadAreRefused() throws Exception {
        // Each refused condition must leave this count unchanged.
        int before = service().getConditions().size();
        for (String[] refused : new String[][] {{"after", "25:99"}, {"before", "noon"}, {"matchesCron", "every day"}}) {
            Condition<CheckOutRuleObject, ?, ?> condition = new Condition<>();
            condition.argumentName = "time";
            condition.operationName = refused[0];
            condition.constantValue = refused[1];
            try {
                service().updateConditions(Collections.singletonList(condition));
                fail(Arrays.toString(refused));
            } catch (RuntimeException expected) {
                // All three bad values, a time out of range, a word and a non-cron text, fail with
                // the same message prefix.
                assertTrue(expected.getMessage(), expected.getMessage().startsWith("Compared value is not correctly"));
            }
        }
        assertEquals(before, service().getConditions().size());
    }

    @Test
    public void theMostSpecificRuleWithActionsDecides() throws Exception {
        // With no rule of this test stored yet, only "Everyone" matches, and every product reports
        // being blocked by rules.
        CheckOutResultWithSettings denied = checkOut("cFreeUser");
        assertEquals(CheckOutResult.DENIED, denied.getResult());
        assertEquals("Denied by configured rule: Everyone", denied.getMessage());
        assertTrue(service().getProducts().stream().allMatch(Limit::isBlockedByRules));

        rules.allow(APP);
        Condition<CheckOutRuleObject, ?, ?> app = rules.condition("application", "equals", APP);
        Condition<CheckOutRuleObject, ?, ?> user = rules.condition("username", "equals", "cBlockedUser");
        // Two conditions make this rule more specific than the one-condition allow rule, so it
        // wins for cBlockedUser.
        rules.rule("cDenyUser", rules.action("cDeny", null, null), app, user);
        // Matches more narrowly still, but has no action: it is passed over.
        rules.rule("cNoAction", null, app, user, rules.condition("workstation", "equals", "cRulesWs"));

        denied = checkOut("cBlockedUser");
        assertEquals(CheckOutResult.DENIED, denied.getResult());
        assertEquals("Denied by configured rule: cDenyUser", denied.getMessage());
        // cFreeUser matches only the allow rule, so the check-out is granted, unlimited because
        // the product has no limit.
        assertEquals(CheckOutResult.UNLIMITED, checkOut("cFreeUser").getResult());
        service().checkIn("cFreeUser", "cRulesWs", "1", APP, null);
    }

    @Test
    public void groupsFromTheSoldeRiaServerDeny() throws Exception {
        rules.allow(APP);
        rules.rule("cDenyGroup", rules.action("cDenial", null, null),
                rules.condition("application", "equals", APP), rules.condition("groups", "include", "cBlockedGroup"));
        // Sets the server data that the updater reads: cBlockedGroup has two members, and
        // cUnwatchedGroup has one member.
        ServiceTestSupport.solderiaData("group.cBlockedGroup=cGroupUser,cGroupUser2", "group.cUnwatchedGroup=cOutsider");
        SoldeRiaConfigurationUpdater updater = bean(SoldeRiaConfigurationUpdater.class);
        // The groups are pulled explicitly here, before any check-out, so the "groups" condition
        // can see them.
        updater.run();

        // Only the groups that conditions name are asked for.
        assertEquals(Collections.singletonList("cBlockedGroup"), updater.getUserGroups().get("cGroupUser"));
        // cUnwatchedGroup is named by no condition, so its member gets no entry at all.
        assertFalse(updater.getUserGroups().containsKey("cOutsider"));
        CheckOutResultWithSettings denied = checkOut("cGroupUser");
        assertEquals(CheckOutResult.DENIED, denied.getResult());
        assertEquals("Denied by configured rule: cDenyGroup", denied.getMessage());
        // Only the allow rule matches cOutsider, so the check-out goes through and is checked in
        // below.
        assertNotEquals(CheckOutResult.DENIED, checkOut("cOutsider").getResult());
        service().checkIn("cOutsider", "cRulesWs", "1", APP, null);
    }

    @Test
    public void timeConditionsDenyByTheTimeOfTheRequest() throws Exception {
        rules.allow(APP);
        rules.rule("cDenyEvening", rules.action("cDeny", null, null),
                rules.condition("application", "equals", APP), rules.condition("time", "after", "18:00"));
        // Calls RulesService directly because only that call takes the request time; the key is
        // (application, user, workstation).
        SessionKey key = new SessionKey(APP, "cTimeUser", "cRulesWs");

        // 19:30 is after 18:00, so the deny rule matches; 9:30 leaves only the allow rule.
        assertEquals(CheckOutResult.DENIED, bean(RulesService.class).checkOut(key, at(19, 30)).getResult());
        assertNotEquals(CheckOutResult.DENIED, bean(RulesService.class).checkOut(key, at(9, 30)).getResult());
    }

    @Test
    public void scriptsAreNotHandedOutWhileScriptingIsNotLicensed() throws Exception {
        // Scripting is not licensed in this test setup, which is what this test relies on.
        assertFalse(service().isScriptingAllowed());
        rules.allow(APP);
        rules.rule("cScripted", rules.action("cScript", "notify %USERNAME%", RunAt.Service),
                rules.condition("application", "equals", APP), rules.condition("username", "equals", "cScriptUser"));

        CheckOutResultWithSettings result = checkOut("cScriptUser");
        // The more specific rule still decides and grants, but its script and run place are
        // withheld: both come back null.
        assertEquals(CheckOutResult.UNLIMITED, result.getResult());
        assertNull(result.getSettings());
        assertNull(result.getRunAt());
        service().checkIn("cScriptUser", "cRulesWs", "1", APP, null);
    }

    /**
     * The day is fixed, so only the hour and minute vary; the time is read in the JVM's default
     * zone, as a local clock time.
     */
    private static Date at(int hour, int minute) {
        return Date.from(LocalDateTime.of(2024, 3, 12, hour, minute).atZone(ZoneId.systemDefault()).toInstant());
    }

    private static Rule find(List<Rule> rules, Rule rule) {
        // get throws if no rule has the pk, which fails the calling test.
        return rules.stream().filter(r -> r.pk.equals(rule.pk)).findFirst().get();
    }

    private static CheckOutAction find(List<CheckOutAction> actions, CheckOutAction action) {
        return actions.stream().filter(a -> a.pk.equals(action.pk)).findFirst().get();
    }
}
