/*
 * Finds features by name: one ignoring case, as Feature.equals compares, or several from a list.
 */
package com.solderia.shadowlm.configuration;

import java.util.Collection;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FeatureRepository extends JpaRepository<Feature, Long> {

    Feature findByNameIgnoreCase(String name);
    Collection<Feature> findAllByNameIn(Collection<String> names);

}
