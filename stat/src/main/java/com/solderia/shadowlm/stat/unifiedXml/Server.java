package com.solderia.shadowlm.stat.unifiedXml;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The service's status. Every property is written as an attribute of the SERVER element, which
 * holds one FEATURE element per feature.
 */
@XmlRootElement(name = "SERVER")
@XmlAccessorType(XmlAccessType.FIELD)
public class Server implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The attribute names must match the service's SERVER element exactly.
	 */
	@XmlAttribute
	String host;
	@XmlAttribute
	int port;
	@XmlAttribute(name="request_time_utc")
	long requestTimeUtc;
	@XmlAttribute
	String status;
	@XmlElement(name="FEATURE")
	List<UXFeature> features;
	
	public Server() {
	}
	
	public Server(String host, int port, long requestTimeUtc, String status) {
		this.host = host;
		this.port = port;
		this.requestTimeUtc = requestTimeUtc;
		this.status = status;
	}
	
	/**
	 * Writes this SERVER element, with its FEATURE and USER entries, as a formatted XML document.
	 */
	public void printXml(PrintStream out) throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(Server.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		marshaller.marshal(this, out);
	}
}
