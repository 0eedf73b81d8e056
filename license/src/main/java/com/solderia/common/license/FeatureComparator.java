/*
 * Orders license features by issuing date, then by expiration date, where a missing expiration
 * date ranks above any set date. LicenseProcessor sorts with the reverse of this order, so the
 * newest features come first, and among equal issuing dates the ones with no expiration come
 * first.
 */
package com.solderia.common.license;

import com.solderia.common.license.model.ICommonFeature;

import java.util.Comparator;

class FeatureComparator implements Comparator<Object> {
final LicenseProcessor owner;

FeatureComparator(LicenseProcessor owner){
        this.owner = owner;
        }

/**
 * Example: with equal issuing dates, a left feature with no expiration and a right feature with
 * one gives 1. Two features that both lack an expiration date compare as 0.
 */
public int compareFeatures(ICommonFeature leftFeature, ICommonFeature rightFeature) {
        // assumption here is that both issuing dates are set
        int result = leftFeature.getIssuingDate().compareTo(rightFeature.getIssuingDate());
        if (result == 0) {
        // compare expiration dates
        if (leftFeature.getExpirationDate() != null && rightFeature.getExpirationDate() != null) {
        result = leftFeature.getExpirationDate().compareTo(rightFeature.getExpirationDate());
        } else if (leftFeature.getExpirationDate() == null) {
        if (rightFeature.getExpirationDate() != null) {
        result = 1;
        }
        } else {
        result = -1;
        }
        }
        return result;
        }

@Override
public int compare(Object o1, Object o2) {
        // Casts both arguments, so any argument that is not an ICommonFeature throws
        // ClassCastException.
        return compareFeatures((ICommonFeature)o1, (ICommonFeature)o2);
        }
        };
