package com.solderia.shadowlm;

import com.solderia.common.license.LicenseFilesManager;
import com.solderia.shadowlm.licensing.LicenseChecker;
import com.solderia.shadowlm.rules.RulesService;
import com.solderia.shadowlm.service.ShadowLMService;
import com.solderia.shadowlm.session.flow.SessionRuntimeEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.Properties;

import javax.xml.ws.Endpoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Starts the App Manager service: the Spring context, the license check, the rules and the
 * session runtime, then the SOAP endpoint. A shutdown hook stops them again; a failed start
 * stops what had started and ends the process with status 1.
 */
public class ShadowLMMain {

    private static final Logger LOG = LoggerFactory.getLogger(ShadowLMMain.class);

    private static final String DEFAULT_PROPS_FILE_NAME = "solderia-app-manager.properties";

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private LicenseFilesManager licenseFilesManager;
    private LicenseChecker licenseChecker;
    private Endpoint endpoint;

    public static void main(String[] args) throws Exception {
        LOG.info("Starting App Manager...");
        ShadowLMMain main = new ShadowLMMain();
        try {
            main.start(loadConfig());
        } catch (Exception e) {
            LOG.error("App Manager failed to start", e);
            main.stop();
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(main::stop));
    }

    public void start(Properties config) {
        context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource(DEFAULT_PROPS_FILE_NAME, config));
        context.register(ShadowLMConfiguration.class);
        context.refresh();

        licenseFilesManager = context.getBean(LicenseFilesManager.class);
        licenseFilesManager.start();
        licenseChecker = context.getBean(LicenseChecker.class);
        licenseChecker.start();
        context.getBean(RulesService.class).init();
        context.getBean(SessionRuntimeEngine.class).init();

        String address = context.getEnvironment().resolveRequiredPlaceholders("http://${host:${lmstat.host}}:${port}/ShadowLMService");
        endpoint = Endpoint.publish(address, context.getBean(ShadowLMService.class));
        LOG.info("App Manager published at {}?wsdl", address);
    }

    public void stop() {
        LOG.info("Stopping App Manager...");
        if (endpoint != null) {
            endpoint.stop();
        }
        if (licenseChecker != null) {
            licenseChecker.stop();
        }
        if (licenseFilesManager != null) {
            licenseFilesManager.stop();
        }
        context.close();
    }

    /**
     * Looked up as the status tool does: the folder holding the jar or classes, then the working
     * directory. The first file found sets the keys it holds; the default on the classpath gives
     * the others.
     */
    static Properties loadConfig() throws IOException, URISyntaxException {
        Properties config = new Properties();
        try (InputStream is = ShadowLMMain.class.getResourceAsStream("/" + DEFAULT_PROPS_FILE_NAME)) {
            config.load(is);
        }
        File parentFolder = new File(ShadowLMMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        File configFile = new File(parentFolder, DEFAULT_PROPS_FILE_NAME);
        if (!configFile.exists()) {
            configFile = new File(DEFAULT_PROPS_FILE_NAME);
        }
        if (configFile.exists()) {
            LOG.info("Reading settings from {}", configFile.getAbsolutePath());
            try (InputStream is = new FileInputStream(configFile)) {
                config.load(is);
            }
        }
        return config;
    }
}
