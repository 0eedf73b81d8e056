/**
 * Puts every JAXB type in this package into the service namespace by default.
 */
@XmlSchema(namespace = "http://service.shadowlm.solderia.com/")
package com.solderia.shadowlm.stat.client;

import javax.xml.bind.annotation.XmlSchema;
