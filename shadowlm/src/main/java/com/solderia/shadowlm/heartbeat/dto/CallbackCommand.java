/*
 * Declares the two callback commands, bound to the XML enumeration type named callbackCommand.
 */
package com.solderia.shadowlm.heartbeat.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "callbackCommand")
@XmlEnum
public enum CallbackCommand {
    NONE,
    REPORT_STATE
}
