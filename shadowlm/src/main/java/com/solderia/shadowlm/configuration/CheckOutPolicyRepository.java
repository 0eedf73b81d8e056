/*
 * Loads and deletes check-out policies; the three finders apply the CheckOutPolicy.features graph,
 * so extra features arrive already loaded.
 */
package com.solderia.shadowlm.configuration;

import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface CheckOutPolicyRepository extends JpaRepository<CheckOutPolicy, Long>, PolicyRepository<CheckOutPolicy> {

    /**
     * Fetching the feature collection yields one row per feature, so distinct keeps each policy
     * once in the list.
     */
    @Override
    @EntityGraph(value = "CheckOutPolicy.features", type = EntityGraph.EntityGraphType.LOAD)
    @Query("select distinct cop from CheckOutPolicy cop")
    List<CheckOutPolicy> findAll();

    @EntityGraph(value = "CheckOutPolicy.features", type = EntityGraph.EntityGraphType.LOAD)
    CheckOutPolicy findByName(String name);

    @Override
    @EntityGraph(value = "CheckOutPolicy.features", type = EntityGraph.EntityGraphType.LOAD)
    CheckOutPolicy findOne(Long pk);

    /**
     * A missing id raises EmptyResultDataAccessException; noRollbackFor stops that from marking
     * the transaction for rollback, so deletePolicy can log it and go on.
     */
    @Override
    @Transactional(noRollbackFor = EmptyResultDataAccessException.class)
    void delete(Long checkOutPolicyId);

}
