/*
 * Three constants that JAXB maps to the XML enum type systemEvent.
 */
package com.solderia.shadowlm.service;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "systemEvent")
@XmlEnum
public enum SystemEvent {
    SHUTDOWN,
    SUSPEND,
    LOG_OFF
}
