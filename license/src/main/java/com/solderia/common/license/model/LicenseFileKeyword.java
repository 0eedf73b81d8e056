/*
 * Keyword strings for license file sections, and the LM_ prefix that every ProductNames constant
 * starts with.
 */
package com.solderia.common.license.model;

public interface LicenseFileKeyword {
    String FEATURE = "FEATURE";
    String PRODUCT_PREFIX = "LM_";
    String VENDOR_DEFINED = "VENDOR_DEFINED";
}
