/*
 * Starts ShadowLMMain in this JVM with settings from ServiceTestSupport and talks to it through
 * hand-built SOAP over HTTP, checking what it answers when no license is present. A second test
 * launches the main class as a child JVM on a port this test already holds and expects that JVM to
 * exit with status 1 on its own. The soap helper builds the envelope, reads the body or the error
 * stream by HTTP code, and returns the single matching element.
 */
package com.solderia.shadowlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The service's real start, license check included. There is no license in the module's
 * folder, so the check is in force: status carries the licensing error, the administration
 * operations answer it as a fault, check-out answers UNLIMITED. LicenseFilesManager is a JVM
 * singleton that stays stopped after stop(): one start in this JVM only. A start on a taken port
 * runs in a process of its own: it must end by itself, with status 1.
 */
public class RealStartTest {

    /**
     * Endpoint URL, set by the first test before soap is called; soap reads it, so it must be set
     * before any call.
     */
    private String address;

    @Test
    public void withoutALicenseTheServiceAnswersTheLicensingError() throws Exception {
        // The log is attached before start, so the lines written during startup, such as the Acme
        // TIMESTAMP line, are captured.
        List<String> accessLog = ServiceTestSupport.accessLog();
        Properties settings = ServiceTestSupport.settings("realstart");
        address = "http://localhost:" + settings.getProperty("port") + "/ShadowLMService";
        ShadowLMMain main = new ShadowLMMain();
        main.start(settings);
        try {
            assertTrue(accessLog.stream().anyMatch(line -> line.startsWith("(Acme) TIMESTAMP ")));

            String status = soap("<ns:status/>").getAttribute("status");
            assertNotEquals("ok", status);
            // The status is passed as the assertion message, so a failure prints the actual text;
            // either licensing message passes.
            assertTrue(status, status.contains("Licensed limit exceed") || status.contains("License expired!"));
            // getProducts answers with a fault, and soap returns its faultstring, whose text must
            // equal the status.
            assertEquals(status, soap("<ns:getProducts/>").getTextContent());
            assertEquals("UNLIMITED", soap("<ns:checkOut><user>cRealUser</user><workstation>cRealWs</workstation>"
                    + "<processId>1</processId><product>cRealApp</product></ns:checkOut>").getTextContent());
        } finally {
            main.stop();
        }
    }

    @Test
    public void aFailedStartEndsTheProcess() throws Exception {
        File folder = new File("target/failed-start");
        folder.mkdirs();
        // ServerSocket(0) binds a free port and stays open for the child's whole run, so the child
        // finds that port taken.
        try (ServerSocket taken = new ServerSocket(0);
                OutputStream out = new FileOutputStream(new File(folder, "solderia-app-manager.properties"))) {
            Properties settings = ServiceTestSupport.settings("failedstart");
            settings.setProperty("port", String.valueOf(taken.getLocalPort()));
            settings.store(out, null);
            // Closed before the child starts, so the properties file is fully written when the
            // child starts in that folder.
            out.close();
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                    ShadowLMMain.class.getName()).directory(folder).redirectErrorStream(true)
                    .redirectOutput(new File(folder, "output.log")).start();
            boolean ended = process.waitFor(2, TimeUnit.MINUTES);
            // Kills a child that timed out, so a hung start does not outlive the test; the
            // assertion on ended fails first in that case.
            process.destroyForcibly();
            assertTrue("the process ended by itself", ended);
            assertEquals(1, process.exitValue());
        }
    }

    /** POSTs the operation in a SOAP envelope; gives the answer's "return" element, or the fault's text. */
    private Element soap(String operation) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"\"");
        try (OutputStream out = connection.getOutputStream()) {
            // replaceFirst adds the namespace declaration to the first ns: opening tag only, e.g.
            // <ns:status/> becomes <ns:status xmlns:ns="..."/>.
            out.write(("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
                    + operation.replaceFirst("<ns:(\\w+)", "<ns:$1 xmlns:ns=\"http://service.shadowlm.solderia.com/\"")
                    + "</S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8));
        }
        byte[] answer;
        // Non-200 answers such as SOAP faults must be read from the error stream, because
        // getInputStream throws for them.
        try (InputStream in = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream()) {
            answer = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer)).getDocumentElement();
        String element = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? "return" : "faultstring";
        // Exactly one matching element is required; the raw answer is the message, so a failure
        // shows it.
        assertEquals(new String(answer, StandardCharsets.UTF_8), 1, envelope.getElementsByTagNameNS("*", element).getLength());
        return (Element) envelope.getElementsByTagNameNS("*", element).item(0);
    }
}
