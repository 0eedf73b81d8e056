package com.solderia.shadowlm.solderiaServer.dto;

import java.util.Set;

/**
 * E-mail settings handed over by the SoldeRia Server: sender, recipients and the SMTP server.
 */
public class EmailSettings {
	
	public String from;
	public Set<String> recipients;
	public String hostname;
	public int port;
	/**
	 * Whether the SMTP connection uses STARTTLS/SSL.
	 */
	public boolean secure;
	/**
	 * Null when the SMTP server takes no authentication.
	 */
	public String username;
	public String password;

}
