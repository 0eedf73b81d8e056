/**
 * Places every JAXB type in this package under the service namespace.
 */
@XmlSchema(namespace = "http://service.shadowlm.solderia.com/")
package com.solderia.shadowlm.client;

import javax.xml.bind.annotation.XmlSchema;
