/*
 * A Spring Data repository for check-in policies. Its derived finders select by bucket duration
 * and by exact name, and findAll is overridden with an explicit distinct query.
 */
package com.solderia.shadowlm.configuration;

import java.util.Collection;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface CheckInPolicyRepository extends JpaRepository<CheckInPolicy, Long>, PolicyRepository<CheckInPolicy> {

    Collection<CheckInPolicy> getByBucketDuration(BucketDuration bucketDuration);

    @Override
    @Query("select distinct cip from CheckInPolicy cip")
    List<CheckInPolicy> findAll();

    CheckInPolicy findByName(String name);

    /**
     * Deleting a missing id raises EmptyResultDataAccessException. The noRollbackFor setting stops
     * that exception from marking the surrounding transaction for rollback.
     */
    @Override
    @Transactional(noRollbackFor = EmptyResultDataAccessException.class)
    void delete(Long id);

}
