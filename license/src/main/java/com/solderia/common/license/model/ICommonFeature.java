/*
 * Contract for a named, versioned feature with vendor, encryption key and issuing and expiration
 * dates. The two default methods turn the dates into ISO text for display, and print the permanent
 * description when a date is absent.
 */
package com.solderia.common.license.model;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public interface ICommonFeature {
    LocalDate getExpirationDate();

    void setExpirationDate(LocalDate expirationDate);

    LocalDate getIssuingDate();

    void setIssuingDate(LocalDate issuingDate);

    String getName();

    void setName(String name);

    String getVersion();

    void setVersion(String version);

    String getVendorName();

    void setVendorName(String vendorName);

    String getEncryptionKey();

    void setEncryptionKey(String encryptionKey);

    /**
     * A null date prints as "permanent"; otherwise ISO_LOCAL_DATE gives a four-digit year, month
     * and day joined by hyphens.
     */
    default String getExpirationDateString() {
        if (getExpirationDate() == null) return DomainConstants.PERMANENT_DESCRIPTION;

        return DateTimeFormatter.ISO_LOCAL_DATE.format(getExpirationDate());
    }

    /**
     * Same formatting for the issuing date, so a missing issuing date also reads "permanent".
     */
    default String getIssuingDateString() {
        if (getIssuingDate() == null) return DomainConstants.PERMANENT_DESCRIPTION;

        return DateTimeFormatter.ISO_LOCAL_DATE.format(getIssuingDate());
    }

}
