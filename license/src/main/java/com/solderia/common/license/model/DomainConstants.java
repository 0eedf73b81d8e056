/*
 * Constants shared by the license model. PERMANENT_DESCRIPTION is the text ICommonFeature and
 * License print for a missing date, and MULTIPLE_VALUE_FEATURES holds the Multiple_Pool_Vendor
 * feature name.
 */
package com.solderia.common.license.model;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface DomainConstants {
    String OPEN_LM_VENDOR_NAME = "SoldeRia";
    String PERMANENT_DESCRIPTION = "permanent";
    int UNLIMITED_LICENSES_VALUE = -1;
    String MULTIPLE_POOL_VENDOR_FEATURE = "Multiple_Pool_Vendor";
    String LICENSE_TYPE_FEATURE = "LICENSE_TYPE";

    Set<String> MULTIPLE_VALUE_FEATURES = new HashSet<>(Arrays.asList("Multiple_Pool_Vendor"));
}
