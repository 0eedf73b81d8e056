package com.solderia.shadowlm.session.dto;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for checkOutResult.
 * </p>
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="checkOutResult">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="DENIED"/>
 *     &lt;enumeration value="GRANTED"/>
 *     &lt;enumeration value="ALREADY_CHECKED_OUT"/>
 *     &lt;enumeration value="UNLIMITED"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "checkOutResult")
@XmlEnum
public enum CheckOutResult {

	DENIED, GRANTED, ALREADY_CHECKED_OUT, UNLIMITED;

	public String value() {
		return name();
	}

	/**
	 * The input must exactly match a constant name, including case. Unknown or null input throws
	 * instead of returning null.
	 */
	public static CheckOutResult fromValue(String v) {
		return valueOf(v);
	}

}
