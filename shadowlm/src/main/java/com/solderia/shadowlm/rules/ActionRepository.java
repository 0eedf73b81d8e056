/*
 * Spring Data JPA repository for CheckOutAction entities, keyed by Long, with lookup by name.
 */
package com.solderia.shadowlm.rules;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ActionRepository extends JpaRepository<CheckOutAction, Long> {

    List<CheckOutAction> findByName(String name);
}
