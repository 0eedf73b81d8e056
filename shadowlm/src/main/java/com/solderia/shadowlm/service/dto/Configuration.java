/*
 * Holds a deprecated configuration made of a release delay, a bucket duration and a map of
 * products keyed by string. It can be written both by Java serialization and as JAXB XML through
 * direct field access.
 */
package com.solderia.shadowlm.service.dto;

import com.solderia.shadowlm.IXmlSerializable;
import com.solderia.shadowlm.configuration.BucketDuration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.log4j.Logger;

@Deprecated
@XmlType(name = "configuration")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class Configuration implements Serializable, IXmlSerializable {

    /**
     * The logger is static, so neither Java serialization nor JAXB field binding includes it.
     */
    private static final Logger log = Logger.getLogger(Configuration.class);

    /**
     * These defaults apply after the no-argument constructor runs, and they remain in place when
     * unmarshalled XML omits the element: 10 minutes and BucketDuration.HOUR.
     */
    int releaseDelayMinutes = 10;
    BucketDuration bucketDuration = BucketDuration.HOUR;
    /**
     * volatile only makes a replaced map visible to other threads. The HashMap itself is
     * unsynchronized.
     */
    volatile Map<String, Product> limits = new HashMap<>();

    public Configuration() {
    }

    public int getReleaseDelayMinutes() {
        return releaseDelayMinutes;
    }

    public void setReleaseDelayMinutes(int releaseDelayMinutes) {
        this.releaseDelayMinutes = releaseDelayMinutes;
    }

    public BucketDuration getBucketDuration() {
        return bucketDuration;
    }

    public void setBucketDuration(BucketDuration bucketDuration) {
        this.bucketDuration = bucketDuration;
    }

    /**
     * Returns the live map, so callers change this object's state directly.
     */
    public Map<String, Product> getLimits() {
        return limits;
    }

    public void setLimits(Map<String, Product> limits) {
        this.limits = limits;
    }
}
