/*
 * Empty request wrapper for the status operation, which takes no arguments.
 */
package com.solderia.shadowlm.stat.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "status")
public class Status {
}
