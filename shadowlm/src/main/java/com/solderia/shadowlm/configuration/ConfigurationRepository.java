/*
 * Stores Configuration entities under a Long key and finds one by name.
 */
package com.solderia.shadowlm.configuration;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfigurationRepository extends JpaRepository<Configuration, Long> {

    Configuration findByName(String name);

}
