/*
 * Exercises background behaviour through the shared context of ServiceTestSupport: mail sent with
 * settings fetched from the SoldeRia Server, the monitored-users updater and its effect on the
 * access log, log lines for check-out, check-in and denial, and the job that deletes old closed
 * sessions. Each test writes the server data with solderiaData and then runs the updater itself
 * rather than waiting for its schedule, so the loaded state is known before the assertions.
 */
package com.solderia.shadowlm.jobs;

import static com.solderia.shadowlm.ServiceTestSupport.bean;
import static com.solderia.shadowlm.ServiceTestSupport.service;
import static com.solderia.shadowlm.rules.RulesTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.solderia.shadowlm.ServiceTestSupport;
import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.FeatureService;
import com.solderia.shadowlm.configuration.LicenseConsumedBy;
import com.solderia.shadowlm.notification.EmailService;
import com.solderia.shadowlm.rules.TemporaryRules;
import com.solderia.shadowlm.session.Session;
import com.solderia.shadowlm.session.SessionRepository;
import com.solderia.shadowlm.session.SessionService;
import com.solderia.shadowlm.session.dto.CheckOutResult;
import com.solderia.shadowlm.session.dto.SessionKey;
import com.solderia.shadowlm.session.filter.MonitoredByServerService;
import com.solderia.shadowlm.session.filter.MonitoredUsersUpdater;
import com.solderia.shadowlm.solderiaServer.SoldeRiaConfigurationUpdater;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * E-mail notifications, the SoldeRia Server updaters, deleting closed sessions and the access
 * log.
 */
public class BackgroundJobsTest {

    /**
     * Rules added through this object last until cleanUp closes it after each test.
     */
    private final TemporaryRules rules = new TemporaryRules();
    /**
     * JUnit builds a new instance per test, so each list holds only lines logged from that test's
     * start.
     */
    private final List<String> accessLog = ServiceTestSupport.accessLog();

    @BeforeClass
    public static void registerProducts() throws Exception {
        register("cLogApp", "cLogVendor");
        // cLogDenied is registered but never allowed, so its check-out is denied.
        register("cLogDenied", "cLogVendor");
        register("cMonApp", "cMonVendor");
        register("cJobApp", "cJobVendor");
    }

    @After
    public void cleanUp() throws Exception {
        rules.close();
    }

    @Test
    public void notificationsAreMailedWithTheSettingsOfTheSoldeRiaServer() throws Exception {
        int port = ServiceTestSupport.freePort();
        GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            // The account matches the email.username and email.password lines, so the SMTP login
            // succeeds.
            smtp.setUser("cmailer@example.com", "cmailer", "csecret");
            ServiceTestSupport.solderiaData("email.from=capp@example.com", "email.recipients=cadmin@example.com, cops@example.com",
                    "email.hostname=127.0.0.1", "email.port=" + port, "email.secure=false",
                    "email.username=cmailer", "email.password=csecret");
            // Loads the settings just written before the mail is sent.
            bean(SoldeRiaConfigurationUpdater.class).run();

            bean(EmailService.class).sendNotification("cSubject", "cBody");

            MimeMessage[] mails = smtp.getReceivedMessages();
            for (int i = 0; i < 100 && mails.length < 2; i++) { // sent asynchronously
                Thread.sleep(50);
                mails = smtp.getReceivedMessages();
            }
            // Two messages because GreenMail stores one copy per recipient: the two addresses,
            // with the space after the comma trimmed.
            assertEquals(2, mails.length);
            assertEquals("cSubject", mails[0].getSubject());
            assertEquals("capp@example.com", mails[0].getFrom()[0].toString());
            assertEquals(new HashSet<>(Arrays.asList("cadmin@example.com", "cops@example.com")), Arrays.stream(mails[0].getRecipients(Message.RecipientType.TO))
                    .map(Object::toString).collect(Collectors.toSet()));
            assertTrue(GreenMailUtil.getBody(mails[0]).contains("cBody"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void monitoredUsersComeFromTheSoldeRiaServerAndAreLeftOutOfTheAccessLog() throws Exception {
        rules.allow("cMonApp");
        // With filtering on for the vendor, check-outs by monitored users are expected to stay out
        // of the access log.
        service().setVendorFiltered("cMonVendor", true);
        ServiceTestSupport.solderiaData("monitored.cMonVendor=cMonUser@cMonWs, cMonUser2@cMonWs2");
        bean(MonitoredUsersUpdater.class).run();
        MonitoredByServerService monitored = bean(MonitoredByServerService.class);
        assertTrue(monitored.isAlreadyMonitored("cMonUser", "cMonWs", "cMonVendor"));

        // Both check-outs are of the same product on the same workstation and differ only by user,
        // so any difference in the log comes from the monitored list.
        service().checkOut("cMonUser", "cMonWs", "1", "cMonApp", null);
        service().checkOut("cFreeUser", "cMonWs", "1", "cMonApp", null);
        assertTrue(accessLog.contains("(cMonVendor) OUT: \"cMonApp\" cFreeUser@cMonWs"));
        assertFalse(accessLog.stream().anyMatch(line -> line.contains("cMonUser@cMonWs")));

        // The new data drops cMonUser; after the run the stored entries follow the new list, so
        // the dropped pair is no longer monitored.
        ServiceTestSupport.solderiaData("monitored.cMonVendor=cMonUser2@cMonWs2");
        bean(MonitoredUsersUpdater.class).run();
        assertFalse(monitored.isAlreadyMonitored("cMonUser", "cMonWs", "cMonVendor"));
        assertTrue(monitored.isAlreadyMonitored("cMonUser2", "cMonWs2", "cMonVendor"));
        // Releases both sessions so they do not stay open in the shared context.
        service().checkIn("cMonUser", "cMonWs", "1", "cMonApp", null);
        service().checkIn("cFreeUser", "cMonWs", "1", "cMonApp", null);
    }

    @Test
    public void checkOutCheckInAndDenialsAreWrittenToTheAccessLog() throws Exception {
        rules.allow("cLogApp");
        assertEquals(CheckOutResult.UNLIMITED, service().checkOut("cLogUser", "cLogWs", "7", "cLogApp", null));
        assertTrue(accessLog.contains("(cLogVendor) OUT: \"cLogApp\" cLogUser@cLogWs"));

        service().checkIn("cLogUser", "cLogWs", "7", "cLogApp", null);
        for (int i = 0; i < 100 && !accessLog.contains("(cLogVendor) IN: \"cLogApp\" cLogUser@cLogWs"); i++) {
            Thread.sleep(50); // released on the scheduler, at once by the default check-in policy
        }
        assertTrue(accessLog.contains("(cLogVendor) IN: \"cLogApp\" cLogUser@cLogWs"));

        assertEquals(CheckOutResult.DENIED, service().checkOut("cLogUser", "cLogWs", "7", "cLogDenied", null));
        // The two spaces before the parenthesis are part of the expected line.
        assertTrue(accessLog.contains("(cLogVendor) DENIED: \"cLogDenied\" cLogUser@cLogWs  (Denied by configured rules (-53,0))"));
    }

    @Test
    public void closedSessionsOlderThanAMonthAreDeleted() throws Exception {
        SessionService sessions = bean(SessionService.class);
        SessionRepository repository = bean(SessionRepository.class);
        Session old = session("cOldUser"), recent = session("cRecentUser"), pending = session("cPendingUser");
        // old and recent are closed; pending is only marked for release and stays unclosed.
        sessions.closeSession(old, true);
        sessions.closeSession(recent, true);
        sessions.markAsScheduledForRelease(pending);
        for (Session session : Arrays.asList(old, pending)) { // ended 40 days ago
            // Each row is reloaded and saved with the earlier end, so the job reads the changed
            // date from the database.
            Session stored = repository.findOne(session.getPk());
            Calendar end = Calendar.getInstance();
            end.add(Calendar.DAY_OF_MONTH, -40);
            stored.setEnd(end);
            repository.save(stored);
        }

        bean(DeleteClosedSessionsJob.class).deleteClosedSessionsOlderThanOneMonth();

        assertNull(repository.findOne(old.getPk()));
        assertNotNull(repository.findOne(recent.getPk()));
        // pending survives although its end is 40 days back, so the job deletes closed sessions
        // only.
        assertNotNull(repository.findOne(pending.getPk()));
        // Closes the pending session so it does not stay open for other tests.
        sessions.closeSession(repository.findOne(pending.getPk()), true);
    }

    private static Session session(String user) {
        Feature feature = bean(FeatureService.class).findByName("cJobApp").get();
        // Key without a version, on workstation cJobWs with process 1, so the three sessions
        // differ only by user.
        return bean(SessionService.class).createNewSession(feature, new SessionKey("cJobApp", user, "cJobWs", "1"), LicenseConsumedBy.USER_AT_WORKSTATION, null);
    }
}
