/*
 * Plain mutable bean holding the attributes that license entries share. Each getter returns the
 * stored reference and each setter stores its argument without checks, so null names or dates pass
 * through unchanged. Most accessors implement ICommonFeature, while value has only a getter here.
 */
package com.solderia.common.license.model;

import java.io.Serializable;
import java.time.LocalDate;

/**
 * Fields shared by the FEATURE and VENDOR_DEFINED entries of a license file.
 *
 */
public class BaseFeature implements ICommonFeature, Serializable {
    protected String name;
    protected String version;
    protected String vendorName;
    /**
     * No setter exists for value, so outside subclasses and this package it can only be read; code
     * assigns it through the protected field.
     */
    protected String value;
    /**
     * LocalDate is immutable, so handing out the stored dates does not let a caller change them;
     * only the setters can.
     */
    protected LocalDate issuingDate;
    protected LocalDate expirationDate;
    protected String encryptionKey;

    @Override
    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    @Override
    public void setExpirationDate(LocalDate expirationDate) {
        this.expirationDate = expirationDate;
    }

    @Override
    public LocalDate getIssuingDate() {
        return issuingDate;
    }

    @Override
    public void setIssuingDate(LocalDate issuingDate) {
        this.issuingDate = issuingDate;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getVendorName() {
        return vendorName;
    }

    @Override
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    @Override
    public String getEncryptionKey() {
        return encryptionKey;
    }

    @Override
    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getValue() {
        return value;
    }
}
