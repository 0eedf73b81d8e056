package com.solderia.shadowlm.unifiedXml;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The service's status, serialized as attributes of a SERVER element holding one FEATURE element
 * per feature.
 */
@XmlRootElement(name = "SERVER")
@XmlAccessorType(XmlAccessType.FIELD)
public class Server implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The attribute names here are the XML wire names and must match the stat tool's copy.
     */
    @XmlAttribute
    String host;
    @XmlAttribute
    int port;
    @XmlAttribute(name = "request_time_utc")
    long requestTimeUtc;
    @XmlAttribute
    String status;
    @XmlElement(name = "FEATURE")
    List<UXFeature> features;

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setRequestTimeUtc(long requestTimeUtc) {
        this.requestTimeUtc = requestTimeUtc;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFeatures(List<UXFeature> features) {
        this.features = features;
    }
}
