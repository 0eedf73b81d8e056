/*
 * Common shape of check-in and check-out policies: a primary key and a name.
 */
package com.solderia.shadowlm.configuration;

public interface Policy {
	Long getPk();

	String getName();
}
