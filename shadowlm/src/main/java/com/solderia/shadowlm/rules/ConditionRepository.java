/*
 * Spring Data JPA repository for Condition entities; findByArgumentName returns every condition on
 * one argument name.
 */
package com.solderia.shadowlm.rules;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConditionRepository extends JpaRepository<Condition<CheckOutRuleObject, ?, ?>, Long> {

    List<Condition> findByArgumentName(String argumentName);

}
