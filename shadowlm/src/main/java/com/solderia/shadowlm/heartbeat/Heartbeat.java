/*
 * JPA entity holding only a database-generated identity key, stored through HeartbeatRepository.
 */
package com.solderia.shadowlm.heartbeat;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

@Entity
public class Heartbeat {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	Long pk;


}
