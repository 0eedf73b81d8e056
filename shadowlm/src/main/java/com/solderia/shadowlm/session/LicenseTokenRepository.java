/*
 * Provides data access for license tokens, including bulk JPQL deletes that remove a token only
 * while no session row still points at it.
 */
package com.solderia.shadowlm.session;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface LicenseTokenRepository extends JpaRepository<LicenseToken, Long> {

    /**
     * Counts token rows that carry exactly this feature name.
     */
    int countByFeatureName(String featureName);

    void deleteByPkIn(Set<Long> pks);

    /**
     * Deletes the token only if no session holds it as its primary token; extra-token keys are not
     * checked by this query.
     */
    @Modifying
    @Query("delete from LicenseToken t " +
            " where t.pk = ?1 " +
            " and not exists (select s from Session s where s.licenseToken.pk = t.pk)")
    void deleteIfOrphan(Long pk);

    /**
     * Deletes each listed token that no session keeps among its extra token keys; primary-token
     * links are not checked by this query.
     */
    @Modifying
    @Query("delete from LicenseToken t " +
            " where t.pk in ?1 " +
            " and not exists (select s from Session s where t.pk member of s.additionalLicenseTokens)")
    void deleteOrphansIn(Set<Long> pks);
}
