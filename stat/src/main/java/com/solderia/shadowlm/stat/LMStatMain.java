/*
 * Queries a remote license-status web service once and writes the result as XML to standard
 * output. main hands off to one shared instance, which loads properties, reads the host and port,
 * builds a JAX-WS client from a WSDL address made from them, and calls status. If building the
 * client or calling the service throws, the error is logged and a locally built Server carrying
 * the host, port, current time and message is printed instead. Errors from loading the
 * configuration or from reading the port happen before that try block, so they propagate out of
 * main.
 */
package com.solderia.shadowlm.stat;

import com.solderia.shadowlm.stat.client.ShadowLMServiceClient;
import com.solderia.shadowlm.stat.unifiedXml.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LMStatMain {
	
	private static final Logger LOG = LoggerFactory.getLogger(LMStatMain.class);

	private static final String DEFAULT_PROPS_FILE_NAME = "solderia-app-manager.properties";

	private static final LMStatMain main = new LMStatMain();

	private final Properties config = new Properties();

	
	public static void main(String[] args) throws Exception {
		LOG.info("Starting LM stat...");
		main.lmstat();
	}
	
	private void lmstat() throws Exception {
		loadConfig();
		
		String host = property("lmstat.host");
		// Integer.valueOf throws NumberFormatException when the key is absent or not numeric; this
		// runs before the try, so the run ends without printing XML.
		int port = intProperty("port");
		try {
			ShadowLMServiceClient client = new ShadowLMServiceClient(new URL("http",host,port,"/ShadowLMService?wsdl"));
			client.getShadowLMServicePort().status().printXml(System.out);
		} catch (Exception e) {
			LOG.error(e.getMessage(),e);
			// Fallback output gives callers XML in the same shape even when the service cannot be
			// reached.
			new Server(host,port,System.currentTimeMillis(),e.getMessage()).printXml(System.out);
		}
		
	}
	
	/**
	 * Looks for the properties file in three places, in order: the folder containing the running
	 * jar or classes directory, then the current working directory, then the classpath root. The
	 * first file found is the only one loaded. If none of the three exists, the resource stream is
	 * null and load throws NullPointerException.
	 */
	private void loadConfig() throws IOException, URISyntaxException {
		URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
		File parentFolder = new File(location.toURI()).getParentFile();
		File configFile = new File(parentFolder, DEFAULT_PROPS_FILE_NAME);
		LOG.debug("Trying config from {}",configFile.getAbsolutePath());
		if (!configFile.exists()) {
			configFile = new File(DEFAULT_PROPS_FILE_NAME);
			LOG.debug("Trying config from current folder {}",configFile.getAbsolutePath());
			
			if (!configFile.exists()) {
				LOG.debug("Trying config from classpath {}","/"+DEFAULT_PROPS_FILE_NAME);
				try(InputStream is = LMStatMain.class.getResourceAsStream("/"+DEFAULT_PROPS_FILE_NAME);) {
					config.load(is);
				}
			
			} else { 
				try(InputStream is = new FileInputStream(configFile);) {
					config.load(is);				
				}
			}
		} else {	
			try(InputStream is = new FileInputStream(configFile);) {
				config.load(is);
			}
		}
	}
	
	private int intProperty(String key) {
		return Integer.valueOf(property(key));
	}

	private String property(String key) {
		return config.getProperty(key);
	}
}
