/*
 * Spring Data queries for Vendor: lookup by name, lookup by filter flag, and a bulk JPQL delete of
 * vendors that no Feature references, which does not update Vendor entities already loaded.
 */
package com.solderia.shadowlm.vendor;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;

public interface VendorRepository extends JpaRepository<Vendor, Long> {
    Vendor findByName(String name);

    List<Vendor> findByFilterUsage(boolean filter);

    @Modifying
    @Query("delete from Vendor v where v.pk not in (select f.vendor.pk from Feature f)")
    void deleteOrphans();
}
