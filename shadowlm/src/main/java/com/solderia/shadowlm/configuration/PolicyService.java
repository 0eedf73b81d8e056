/*
 * Finds policies by key or name and supplies the default used as a fallback.
 */
package com.solderia.shadowlm.configuration;

public interface PolicyService<T extends Policy> {

	T findByPk(Long pk);

	T findByName(String policyName);

	T getDefaultPolicy();

}
