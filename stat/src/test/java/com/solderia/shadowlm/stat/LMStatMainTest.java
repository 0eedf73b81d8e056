/*
 * Tests LMStatMain against a service endpoint it publishes and against a port where nothing
 * listens, checking the XML that main prints with XPath. Each test calls lmstat, which writes a
 * settings file with the host and port beside LMStatMain's classes, runs main with System.out
 * redirected to a buffer and returns what was printed. The @After method deletes that settings
 * file again.
 */
package com.solderia.shadowlm.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solderia.shadowlm.ServiceTestSupport;
import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.service.ShadowLMService;
import com.solderia.shadowlm.service.dto.Product;
import com.solderia.shadowlm.session.dto.CheckOutResult;
import com.solderia.shadowlm.vendor.Vendor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.xml.ws.Endpoint;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * LMStatMain prints the service's SERVER XML, or a SERVER element with host, port, time and
 * the error when the call fails. Its settings file is put where it looks first: beside its classes.
 */
public class LMStatMainTest {

    /**
     * Set by lmstat and deleted after each test; it stays null if a test never called lmstat.
     */
    private File settings;

    @Test
    public void printsTheStatusOfTheServiceWithTheUserOfACheckOut() throws Exception {
        // The endpoint and the settings file both use this port from the test context, so
        // LMStatMain reaches the service published below.
        int port = Integer.parseInt(ServiceTestSupport.context().getEnvironment().getProperty("port"));
        ShadowLMService service = ServiceTestSupport.service();
        Endpoint endpoint = Endpoint.publish("http://localhost:" + port + "/ShadowLMService", service);
        try {
            Vendor vendor = new Vendor();
            vendor.setName("StatVendor");
            Feature feature = new Feature(null, "StatApp", "Status test", vendor, "1.0");
            // A limit of 1 is enough for the single check-out below, so the status shows in_use as
            // 1.
            feature.setLimit(1);
            service.registerProducts(Collections.singletonMap("StatApp", new Product(feature)));
            // The default "Everyone" rule denies every check-out; with its action gone it no longer applies.
            service.deleteActions(service.getActions());
            assertEquals(CheckOutResult.GRANTED, service.checkOut("statUser", "statWs", "1", "StatApp", "1.0"));

            String xml = lmstat(port);
            assertEquals(xml, "ok", xpath(xml, "/SERVER/@status"));
            // Exactly one StatApp feature of StatVendor must show one license in use, held by
            // statUser on statWs.
            assertEquals(xml, "1", xpath(xml, "count(/SERVER/FEATURE[@name='StatApp' and @vendor='StatVendor' and @in_use='1']"
                    + "/USER[@name='statUser' and @workstation='statWs'])"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            endpoint.stop();
        }
    }

    @Test
    public void printsHostPortTimeAndErrorWhenNothingAnswers() throws Exception {
        // The test expects nothing to listen on this port, so the call fails with a refused
        // connection.
        int port = ServiceTestSupport.freePort();
        long before = System.currentTimeMillis();
        String xml = lmstat(port);
        // The time is read as milliseconds and must fall between the clock readings taken before
        // and after the call.
        long time = Long.parseLong(xpath(xml, "/SERVER/@request_time_utc"));

        assertEquals(xml, "localhost", xpath(xml, "/SERVER/@host"));
        assertEquals(xml, String.valueOf(port), xpath(xml, "/SERVER/@port"));
        assertTrue(xml, before <= time && time <= System.currentTimeMillis());
        assertTrue(xml, xpath(xml, "/SERVER/@status").contains("Connection refused"));
        assertEquals(xml, "0", xpath(xml, "count(/SERVER/FEATURE)"));
    }

    @After
    public void deleteSettings() {
        if (settings != null) {
            // The test fails if the file can't be deleted, since a leftover file would hold this
            // test's port.
            assertTrue(settings.delete());
        }
    }

    private String lmstat(int port) throws Exception {
        File classes = new File(LMStatMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        settings = new File(classes.getParentFile(), "solderia-app-manager.properties");
        Files.write(settings.toPath(), ("lmstat.host=localhost\nport=" + port + "\n").getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Output is encoded as UTF-8 to match the decoding at the end, and System.out is restored
        // in finally even if main throws.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            LMStatMain.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String xpath(String xml, String expression) throws Exception {
        // evaluate turns a count() result into a string, so one match gives "1", not "1.0".
        return XPathFactory.newInstance().newXPath().evaluate(expression, new InputSource(new StringReader(xml)));
    }
}
