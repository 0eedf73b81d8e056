/*
 * Spring Data JPA repository for Rule entities; findByName returns one rule.
 */
package com.solderia.shadowlm.rules;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RuleRepository extends JpaRepository<Rule, Long> {

    Rule findByName(String name);

}
