/*
 * Spring Data JPA repository giving standard CRUD for Heartbeat rows keyed by Long.
 */
package com.solderia.shadowlm.heartbeat;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HeartbeatRepository extends JpaRepository<Heartbeat, Long> {

}
