/*
 * An empty JAXB type, so the check-in response element carries no content.
 */
package com.solderia.shadowlm.client;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkInResponse")
public class CheckInResponse {
}
