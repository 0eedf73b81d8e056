/*
 * Tests the service's administration operations: registering, updating and deleting products; the
 * status report; vendor filtering of monitored sessions; system events; check-in and check-out
 * policies; forced release; and validation. DTOs are read from XML strings with JAXB, and the
 * status is marshalled to XML and queried with XPath, as a SOAP client would see them. Before the
 * class runs, a condition "username startsWith b-" and a rule bAllow using the existing Allow
 * action are stored, so b-users may check out. After the class, both are deleted again. Sessions
 * that close after an event or a release are polled for with await.
 */
package com.solderia.shadowlm.service;

import static com.solderia.shadowlm.ServiceTestSupport.bean;
import static com.solderia.shadowlm.ServiceTestSupport.service;
import static com.solderia.shadowlm.ServiceTestSupport.solderiaData;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solderia.shadowlm.configuration.BucketDuration;
import com.solderia.shadowlm.configuration.LicenseConsumedBy;
import com.solderia.shadowlm.rules.CheckOutRuleObject;
import com.solderia.shadowlm.rules.Condition;
import com.solderia.shadowlm.rules.Rule;
import com.solderia.shadowlm.service.dto.CheckInPolicies;
import com.solderia.shadowlm.service.dto.CheckInPolicyDTO;
import com.solderia.shadowlm.service.dto.CheckOutPolicies;
import com.solderia.shadowlm.service.dto.CheckOutPolicyDTO;
import com.solderia.shadowlm.service.dto.FeatureDTO;
import com.solderia.shadowlm.service.dto.Limit;
import com.solderia.shadowlm.service.dto.Product;
import com.solderia.shadowlm.session.Session;
import com.solderia.shadowlm.session.SessionService;
import com.solderia.shadowlm.session.SessionStatus;
import com.solderia.shadowlm.session.dto.CheckOutResult;
import com.solderia.shadowlm.session.filter.MonitoredByServerService;
import com.solderia.shadowlm.session.filter.MonitoredUsersUpdater;
import com.solderia.shadowlm.vendor.Vendor;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The service's administration operations through ShadowLMService, with the DTOs built and read
 * as XML, as a SOAP client sends and gets them. Users named "b-…" may check out: a rule of this
 * class allows them over the JVM-wide "Everyone: Deny" rule, which stays untouched.
 */
public class AdministrationTest {

    private static List<Condition<CheckOutRuleObject, ?, ?>> conditions;
    private static List<Rule> rules;

    @BeforeClass
    public static void allowUsersOfThisClass() throws Exception {
        // JAXB.unmarshal with a target class accepts any root element, so the short names <c>,
        // <p>, <r> and <f> used here are arbitrary.
        conditions = singletonList(fromXml(Condition.class,
                "<c><argumentName>username</argumentName><operationName>startsWith</operationName><constantValue>b-</constantValue></c>"));
        service().updateConditions(conditions);
        // Finds the stored Allow action by marshalling each action as an <actions> element and
        // looking for its name. The matching XML is then pasted unchanged into the rule, so the
        // rule refers to that stored action.
        String allow = service().getActions().stream().map(a -> toXml(a, "actions"))
                .filter(a -> a.contains("<name>Allow</name>")).findFirst().get();
        // The rule's XML is its name, the stored condition as a <conditions> element and the Allow
        // action as an <actions> element.
        rules = singletonList(fromXml(Rule.class, "<r><name>bAllow</name>" + toXml(conditions.get(0), "conditions") + allow + "</r>"));
        service().updateRules(rules);
    }

    @AfterClass
    public static void removeTheRule() throws Exception {
        // The rule is deleted before the condition it uses, the same order as in the rules tests.
        service().deleteRules(rules);
        service().deleteConditions(conditions);
    }

    @Test
    public void productsAreRegisteredListedAndUpdated() throws Exception {
        service().registerProducts(singletonMap("bProd", fromXml(Product.class,
                "<p><description>B product</description><vendor>bVendP</vendor><version>2020</version><limit>3</limit>"
                        + "<applicationPath>bprod.exe</applicationPath></p>")));
        Limit product = limit("bProd");
        assertEquals("bVendP", product.getFeature().getVendor());
        assertEquals("2020", product.getFeature().getVersion());
        assertEquals(Integer.valueOf(3), product.getLimit());
        // A product registered without a check-in policy gets the one named Default.
        assertEquals("Default", product.getCheckInPolicy().getName());
        assertEquals("bprod.exe", service().getConfiguration().getLimits().get("bProd").getApplicationPath());

        // An agent registering a known product only fills what is missing.
        service().registerProducts(singletonMap("bProd", fromXml(Product.class,
                "<p><vendor>bVendP</vendor><limit>7</limit><applicationPath>other.exe</applicationPath></p>")));
        // Re-registration keeps limit 3 and bprod.exe; the 7 and other.exe are ignored because
        // both fields are already set.
        assertEquals(Integer.valueOf(3), limit("bProd").getLimit());
        assertEquals("bprod.exe", service().getConfiguration().getLimits().get("bProd").getApplicationPath());

        newCheckInPolicy("bPolP", BucketDuration.NONE, false);
        product.setLimit(5);
        product.setCheckInPolicy(checkInPolicy("bPolP"));
        // The Limit read earlier is changed and saved; the count check below shows this updates
        // the product in place.
        service().updateProducts(singletonList(product));
        assertEquals(Integer.valueOf(5), limit("bProd").getLimit());
        assertEquals("bPolP", limit("bProd").getCheckInPolicy().getName());
        assertEquals(1, service().getProducts().stream().filter(l -> l.getFeature().getName().equals("bProd")).count());
    }

    @Test
    public void aProductRegisteredWithoutALimitIsUnlimited() throws Exception {
        try {
            service().registerProducts(singletonMap("bNoLimit", fromXml(Product.class, "<p><vendor>bVendN</vendor></p>")));
            // Without a <limit>, the product is stored with -1, and the status reports its total
            // as -99.
            assertEquals(Integer.valueOf(-1), limit("bNoLimit").getLimit());
            assertEquals(singletonList("-99"), status("/SERVER/FEATURE[@name='bNoLimit']/@total"));
        } finally {
            // Deleted in finally, so a failed assertion does not leave the product behind.
            service().deleteProducts(singletonList("bNoLimit"));
        }
    }

    @Test
    public void deletingProductsSparesThoseWithOpenSessions() throws Exception {
        product("bDelFree", "bVendDF", -1, null);
        product("bDelBusy", "bVendDB", -1, null);
        // The open session on bDelBusy is what blocks its deletion.
        checkOut("b-dan", "bwsD", "bDelBusy");
        try {
            // Both products are asked for at once: the free one is deleted, and only the busy one
            // is named in the exception.
            service().deleteProducts(asList("bDelFree", "bDelBusy"));
            fail();
        } catch (ShadowLMServiceException e) {
            assertEquals("Failed to delete features: [bDelBusy], sessions still open!", e.getMessage());
        }
        assertNull(limit("bDelFree"));
        assertNotNull(limit("bDelBusy"));
        // The vendor of the deleted product is gone with it; the busy product's vendor stays.
        List<String> vendors = vendorNames(false);
        assertFalse(vendors.contains("bVendDF"));
        assertTrue(vendors.contains("bVendDB"));
    }

    @Test
    public void statusReportsEachFeatureWithItsUsers() throws Exception {
        product("bStat1", "bVendS", 2, null);
        product("bStat2", "bVendS", -1, null);
        checkOut("b-sam", "bwsT", "bStat1");
        assertEquals(singletonList("ok"), status("/SERVER/@status"));
        String feature = "/SERVER/FEATURE[@name='bStat1']";
        assertEquals(singletonList("bVendS"), status(feature + "/@vendor"));
        // 2021 is the version that the product helper registers.
        assertEquals(singletonList("2021"), status(feature + "/@version"));
        assertEquals(singletonList("1"), status(feature + "/@in_use"));
        assertEquals(singletonList("2"), status(feature + "/@total"));
        assertEquals(singletonList("b-sam"), status(feature + "/USER/@name"));
        assertEquals(singletonList("bwsT"), status(feature + "/USER/@workstation"));
        assertEquals(singletonList("0"), status("/SERVER/FEATURE[@name='bStat2']/@in_use"));
        // bStat2 has no user, so in_use is 0, and its limit -1 shows as total -99.
        assertEquals(singletonList("-99"), status("/SERVER/FEATURE[@name='bStat2']/@total"));
    }

    @Test
    public void filteredVendorsMonitoredSessionsAreLeftOutOfStatus() throws Exception {
        product("bMon", "bVendM", -1, null);
        checkOut("b-ann", "bwsM1", "bMon");
        checkOut("b-bob", "bwsM2", "bMon");
        String users = "/SERVER/FEATURE[@name='bMon']/USER/@name";

        // The server now lists b-ann at bwsM1 as monitored for bVendM; once the vendor is
        // filtered, her session is left out of the status.
        solderiaData("monitored.bVendM=b-ann@bwsM1");
        service().setVendorFiltered("bVendM", true);
        assertTrue(vendorNames(true).contains("bVendM"));
        assertEquals(singletonList("b-bob"), status(users));

        // The updater follows the SoldeRia Server's list: new entries added, gone ones removed.
        solderiaData("monitored.bVendM=b-bob@bwsM2");
        // After this run, b-bob is monitored and b-ann no longer is, so only her session shows.
        bean(MonitoredUsersUpdater.class).run();
        assertEquals(singletonList("b-ann"), status(users));

        // Unfiltering the vendor also drops its monitored entries, so both users are reported
        // again.
        service().setVendorsFiltered(false, "bVendM");
        assertFalse(vendorNames(true).contains("bVendM"));
        assertTrue(vendorNames(false).contains("bVendM"));
        assertFalse(bean(MonitoredByServerService.class).isAlreadyMonitored("b-bob", "bwsM2", "bVendM"));
        assertEquals(asList("b-ann", "b-bob"), status(users));
    }

    @Test
    public void shutdownAndLogOffCheckInEverySessionOfTheUserAtTheWorkstation() throws Exception {
        product("bEvt1", "bVendE", -1, null);
        product("bEvt2", "bVendE", -1, null);
        checkOut("b-eve", "bwsE1", "bEvt1");
        checkOut("b-eve", "bwsE1", "bEvt2");
        checkOut("b-eve", "bwsE2", "bEvt1");
        // Four sessions: b-eve has two at bwsE1 and one at bwsE2, and b-fay has one at bwsE1; only
        // b-eve's sessions at bwsE1 match the event.
        checkOut("b-fay", "bwsE1", "bEvt1");

        service().reportSystemEvent("b-eve", "bwsE1", SystemEvent.SHUTDOWN);
        // The check-ins may land after reportSystemEvent returns, so the test polls instead of
        // asserting at once.
        await(() -> sessions("b-eve", "bwsE1").isEmpty());
        assertEquals(1, sessions("b-eve", "bwsE2").size());
        assertEquals(1, sessions("b-fay", "bwsE1").size());

        // The Default policy does not release on suspension; a log-off is no suspension.
        service().reportSystemEvent("b-eve", "bwsE2", SystemEvent.LOG_OFF);
        await(() -> sessions("b-eve", "bwsE2").isEmpty());
    }

    @Test
    public void suspendChecksInOnlyProductsWhosePolicyReleasesOnSuspension() throws Exception {
        // Only bSusp1 gets a policy that releases on suspension; bSusp2 keeps Default.
        newCheckInPolicy("bPolSusp", BucketDuration.NONE, true);
        product("bSusp1", "bVendU", -1, "bPolSusp");
        product("bSusp2", "bVendU", -1, null);
        checkOut("b-sue", "bwsS", "bSusp1");
        checkOut("b-sue", "bwsS", "bSusp2");

        service().reportSystemEvent("b-sue", "bwsS", SystemEvent.SUSPEND);
        // Exactly one session has to remain, and it is the Default-policy product, still open.
        await(() -> sessions("b-sue", "bwsS").size() == 1);
        Session left = sessions("b-sue", "bwsS").get(0);
        assertEquals("bSusp2", left.getFeatureName());
        assertEquals(SessionStatus.OPEN, left.getStatus());
    }

    @Test
    public void checkInPoliciesAreCreatedUpdatedAndDeleted() throws Exception {
        // Compared in order: DAY, HOUR, NONE.
        assertEquals(asList("DAY", "HOUR", "NONE"), service().getBucketNames());

        CheckInPolicyDTO created = new CheckInPolicyDTO();
        // The name is given with spaces around it; it is found below as "bIn1", so it is stored
        // trimmed.
        created.setName(" bIn1 ");
        created.setBucketDuration(BucketDuration.HOUR);
        created.setReleaseDelayMinutes(-5);
        created.setTimeout(1);
        created.setCheckInOnSuspension(true);
        service().updateCheckInPolicies(new CheckInPolicies(singletonList(created)));
        CheckInPolicyDTO stored = checkInPolicy("bIn1");
        assertEquals(BucketDuration.HOUR, stored.getBucketDuration());
        assertEquals("a negative delay is stored as 0", Integer.valueOf(0), stored.getReleaseDelayMinutes());
        assertEquals("a timeout below 2 is raised to 2", Integer.valueOf(2), stored.getTimeout());
        assertTrue(stored.isCheckInOnSuspension());

        // Updating by pk: given values replace, missing (null) ones are kept.
        stored.setBucketDuration(BucketDuration.DAY);
        // A null timeout keeps the stored 2; the changed bucket replaces HOUR.
        stored.setTimeout(null);
        service().updateCheckInPolicies(new CheckInPolicies(singletonList(stored)));
        CheckInPolicyDTO updated = checkInPolicy("bIn1");
        assertEquals(stored.getPk(), updated.getPk());
        assertEquals(BucketDuration.DAY, updated.getBucketDuration());
        assertEquals(Integer.valueOf(2), updated.getTimeout());
        // Policies are deleted by pk, not by name.
        service().deleteCheckInPolicies(singletonList(updated.getPk()));
        assertNull(checkInPolicy("bIn1"));
    }

    // An assigned policy is reported and kept; an unknown id is skipped; the other policies are deleted.
    @Test
    public void deletingAPolicyStillAssignedFails() throws Exception {
        newCheckInPolicy("bIn2", BucketDuration.NONE, false);
        newCheckInPolicy("bInFree", BucketDuration.NONE, false);
        product("bInUser", "bVendI", -1, "bIn2");
        try {
            // The pk -1 matches no policy; bIn2 is refused because bInUser uses it, and bInFree is
            // deleted all the same.
            service().deleteCheckInPolicies(Arrays.asList(checkInPolicy("bIn2").getPk(), -1L, checkInPolicy("bInFree").getPk()));
            fail();
        } catch (ShadowLMServiceException e) {
            assertEquals("Failed to delete policies: [bIn2], might still be assigned to some Products.", e.getMessage());
        }
        assertEquals("bIn2", limit("bInUser").getCheckInPolicy().getName());
        assertNull(checkInPolicy("bInFree"));

        // The same rule for check-out policies, with bOut4 assigned to the same product.
        service().updateCheckOutPolicies(new CheckOutPolicies(Arrays.asList(fromXml(CheckOutPolicyDTO.class, "<p><name>bOut4</name></p>"),
                fromXml(CheckOutPolicyDTO.class, "<p><name>bOutFree</name></p>"))));
        Limit user = limit("bInUser");
        user.setCheckOutPolicy(checkOutPolicy("bOut4"));
        service().updateProducts(singletonList(user));
        try {
            service().deleteCheckOutPolicies(Arrays.asList(checkOutPolicy("bOut4").getPk(), -1L, checkOutPolicy("bOutFree").getPk()));
            fail();
        } catch (ShadowLMServiceException e) {
            assertEquals("Failed to delete policies: [bOut4], might still be assigned to some Products.", e.getMessage());
        }
        assertEquals("bOut4", limit("bInUser").getCheckOutPolicy().getName());
        assertNull(checkOutPolicy("bOutFree"));
    }

    @Test
    public void checkOutPoliciesAreCreatedUpdatedAndDeleted() throws Exception {
        product("bOutExtra", "bVendO", -1, null);
        product("bOutUser", "bVendO", -1, null);
        // The XML names the extra product under additionalLicensesToConsume with a <code> element;
        // it is read back through getAdditionalFeaturesToConsume by FeatureDTO name.
        service().updateCheckOutPolicies(new CheckOutPolicies(singletonList(fromXml(CheckOutPolicyDTO.class,
                "<p><name>bOut1</name><blockAnotherVersionInSuit>true</blockAnotherVersionInSuit>"
                        + "<licenseConsumedBy>WORKSTATION</licenseConsumedBy>"
                        + "<additionalLicensesToConsume><product><code>bOutExtra</code></product></additionalLicensesToConsume></p>"))));
        CheckOutPolicyDTO stored = checkOutPolicy("bOut1");
        assertTrue(stored.isBlockAnotherVersionInSuit());
        assertEquals(LicenseConsumedBy.WORKSTATION, stored.getLicenseConsumedBy());
        assertEquals(singletonList("bOutExtra"), stored.getAdditionalFeaturesToConsume().stream().map(FeatureDTO::getName).collect(Collectors.toList()));

        // A product that already has another (not Default) policy cannot be consumed by a new one.
        Limit user = limit("bOutUser");
        user.setCheckOutPolicy(stored);
        service().updateProducts(singletonList(user));
        assertEquals("bOut1", limit("bOutUser").getCheckOutPolicy().getName());
        try {
            service().updateCheckOutPolicies(new CheckOutPolicies(singletonList(fromXml(CheckOutPolicyDTO.class,
                    "<p><name>bOut2</name><additionalLicensesToConsume><product><code>bOutUser</code></product></additionalLicensesToConsume></p>"))));
            fail();
        } catch (ShadowLMServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to save policies: [bOut2]"));
        }
        // The refused policy is not stored.
        assertNull(checkOutPolicy("bOut2"));

        service().updateCheckOutPolicies(new CheckOutPolicies(singletonList(fromXml(CheckOutPolicyDTO.class, "<p><name>bOut3</name></p>"))));
        service().deleteCheckOutPolicies(singletonList(checkOutPolicy("bOut3").getPk()));
        assertNull(checkOutPolicy("bOut3"));
    }

    @Test
    public void forcedReleaseFreesTheSessionsOfItsBucketOnly() throws Exception {
        // The day is taken before the check-ins, so the test can tell whether midnight passed
        // while it ran.
        LocalDate day = LocalDate.now();
        newCheckInPolicy("bPolHour", BucketDuration.HOUR, false);
        newCheckInPolicy("bPolDay", BucketDuration.DAY, false);
        product("bRelH", "bVendR", -1, "bPolHour");
        product("bRelD", "bVendR", -1, "bPolDay");
        checkOut("b-rae", "bwsR", "bRelH");
        checkOut("b-rae", "bwsR", "bRelD");
        // With an HOUR or DAY bucket, a check-in does not close the session; it schedules it for
        // release.
        service().checkIn("b-rae", "bwsR", "1", "bRelH", "2021");
        service().checkIn("b-rae", "bwsR", "1", "bRelD", "2021");
        assertTrue(sessions("b-rae", "bwsR").stream().allMatch(Session::isScheduledForRelease));

        // The hourly release frees only the session of the HOUR-bucket product.
        service().releaseHourly();
        await(() -> sessions("b-rae", "bwsR").size() == 1);
        // Unless the service's own midnight job ran meanwhile, the DAY bucket is still held.
        if (day.equals(LocalDate.now())) {
            assertEquals("bRelD", sessions("b-rae", "bwsR").get(0).getFeatureName());
        }
        // The daily release frees the session that is left, so the user has none.
        service().releaseDaily();
        await(() -> sessions("b-rae", "bwsR").isEmpty());
    }

    @Test
    public void versionIsDevOutsideAJar() throws Exception {
        // Outside a jar the service reports "dev" as its version.
        assertEquals("dev", service().getVersion());
    }

    @Test
    public void savesFailingValidationAnswerTheViolation() throws Exception {
        // 129 characters, which the service refuses as too long for a name.
        String tooLong = String.join("", Collections.nCopies(129, "b"));
        CheckInPolicyDTO policy = new CheckInPolicyDTO();
        policy.setName(tooLong);
        try {
            service().updateCheckInPolicies(new CheckInPolicies(singletonList(policy)));
            fail();
        } catch (ShadowLMServiceException e) {
            assertEquals("Name is too long", e.getMessage());
        }
        product("bValid", "bVendV", -1, null);
        Limit product = limit("bValid");
        // The feature is sent again with its own pk and code, and the 129-character value in the
        // <name> element.
        product.setFeature(fromXml(FeatureDTO.class,
                "<f><pk>" + product.getFeature().getPk() + "</pk><code>bValid</code><name>" + tooLong + "</name><vendor>bVendV</vendor></f>"));
        try {
            service().updateProducts(singletonList(product));
            fail();
        } catch (ShadowLMServiceException e) {
            assertEquals("Feature description is too long", e.getMessage());
        }
        // The refused update leaves the feature's description unset.
        assertNull(limit("bValid").getFeature().getDescription());
    }

    // --- helpers: the XML a SOAP client sends and reads ---

    private static <T> T fromXml(Class<T> type, String xml) {
        return JAXB.unmarshal(new StreamSource(new StringReader(xml)), type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String toXml(Object value, String element) {
        try {
            // A new JAXBContext is made for the value's runtime class, so any DTO can be passed.
            Marshaller marshaller = JAXBContext.newInstance(value.getClass()).createMarshaller();
            // A fragment has no XML declaration, so the output can be pasted into another
            // document, as allowUsersOfThisClass does.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            StringWriter xml = new StringWriter();
            // Wrapping the value in a JAXBElement lets the caller choose the element name, such as
            // "actions" or "conditions", whatever the class's own root name is.
            marshaller.marshal(new JAXBElement(new QName(element), value.getClass(), value), xml);
            return xml.toString();
        } catch (Exception e) {
            // Checked JAXB exceptions are rethrown unchecked, so this helper can be used inside a
            // stream's map.
            throw new IllegalStateException(e);
        }
    }

    /** The sorted values that the XPath selects in the status SERVER XML. */
    private static List<String> status(String xpath) throws Exception {
        StringWriter xml = new StringWriter();
        // The status is marshalled as the SOAP client would receive it, then parsed again for
        // XPath.
        JAXB.marshal(service().status(), xml);
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                .evaluate(xpath, new InputSource(new StringReader(xml.toString())), XPathConstants.NODESET);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // For the attribute nodes selected here, the text content is the attribute value.
            values.add(nodes.item(i).getTextContent());
        }
        // Sorting makes the result independent of the order of features and users in the report.
        Collections.sort(values);
        return values;
    }

    /**
     * Registers the product with version 2021 and the given limit, where -1 means unlimited; a
     * named check-in policy is then set on the stored product.
     */
    private static void product(String name, String vendor, int limit, String checkInPolicy) throws Exception {
        service().registerProducts(singletonMap(name, fromXml(Product.class,
                "<p><vendor>" + vendor + "</vendor><version>2021</version><limit>" + limit + "</limit></p>")));
        if (checkInPolicy != null) {
            Limit product = limit(name);
            product.setCheckInPolicy(checkInPolicy(checkInPolicy));
            service().updateProducts(singletonList(product));
        }
    }

    private static Limit limit(String name) throws Exception {
        // null when no product has that name; the deletion tests rely on that.
        return service().getProducts().stream().filter(l -> name.equals(l.getFeature().getName())).findFirst().orElse(null);
    }

    private static void newCheckInPolicy(String name, BucketDuration bucket, boolean onSuspension) throws Exception {
        CheckInPolicyDTO policy = new CheckInPolicyDTO();
        policy.setName(name);
        policy.setBucketDuration(bucket);
        // A delay of 0, so sessions scheduled for release are freed as soon as their bucket is
        // released.
        policy.setReleaseDelayMinutes(0);
        policy.setCheckInOnSuspension(onSuspension);
        service().updateCheckInPolicies(new CheckInPolicies(singletonList(policy)));
    }

    private static CheckInPolicyDTO checkInPolicy(String name) throws Exception {
        return service().getCheckInPolicies().getCheckInPolicies().stream().filter(p -> name.equals(p.getName())).findFirst().orElse(null);
    }

    private static CheckOutPolicyDTO checkOutPolicy(String name) throws Exception {
        return service().getCheckOutPolicies().getCheckOutPolicies().stream().filter(p -> name.equals(p.getName())).findFirst().orElse(null);
    }

    private static List<String> vendorNames(boolean filtered) throws Exception {
        return service().getVendors(filtered).stream().map(Vendor::getName).collect(Collectors.toList());
    }

    private static void checkOut(String user, String workstation, String product) {
        // Version 2021 matches what the product helper registers.
        CheckOutResult result = service().checkOut(user, workstation, "1", product, "2021");
        assertTrue(result.toString(), result == CheckOutResult.GRANTED || result == CheckOutResult.UNLIMITED);
        // Besides the answer, a session for the product must now exist for the user at the
        // workstation.
        assertTrue(sessions(user, workstation).stream().anyMatch(s -> s.getFeatureName().equals(product)));
    }

    private static List<Session> sessions(String user, String workstation) {
        // findAllUserSessions takes the workstation first, then the user: the reverse of this
        // helper's order.
        return bean(SessionService.class).findAllUserSessions(workstation, user);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about 5 seconds in all. The final assertTrue then
        // fails the test if the condition never held.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
