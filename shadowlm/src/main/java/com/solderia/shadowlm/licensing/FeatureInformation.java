package com.solderia.shadowlm.licensing;

/**
 * One licensed feature's quantity and its use in the last month, as the last license check saw
 * them.
 */
class FeatureInformation {
    final String featureName;
    final int quantity;
    final int inUse;

    FeatureInformation(String featureName, int quantity, int inUse) {
        this.featureName = featureName;
        this.quantity = quantity;
        this.inUse = inUse;
    }
}
