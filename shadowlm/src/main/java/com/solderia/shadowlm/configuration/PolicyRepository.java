/*
 * Repository type parameterised by policy kind; declares no methods of its own.
 */
package com.solderia.shadowlm.configuration;

public interface PolicyRepository<T extends Policy> {

}
