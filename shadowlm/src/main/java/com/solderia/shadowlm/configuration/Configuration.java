package com.solderia.shadowlm.configuration;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * One named setting of the service, stored as text. Looked up by name.
 */
@Entity
public class Configuration {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long pk;

    String name;

    String value;

}
