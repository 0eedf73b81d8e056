package com.solderia.shadowlm.stat.unifiedXml;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One feature's usage. Every property is written as an attribute of the FEATURE element, which
 * holds one USER element per license holder.
 */
@XmlRootElement(name = "FEATURE")
@XmlAccessorType(XmlAccessType.FIELD)
public class UXFeature implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The attribute names must match the service's FEATURE element exactly.
	 */
	@XmlAttribute
	String name;
	@XmlAttribute
	String description;
	@XmlAttribute
	String vendor;
	@XmlAttribute
	String version;
	@XmlAttribute(name="exp_date_utc")
	String expDateUtc;
	@XmlAttribute(name="license_type")
	String licenseType;
	@XmlAttribute(name="in_use")
	int inUse;
	@XmlAttribute
	int total;
	@XmlElement(name="USER")
	List<User> users;
}
