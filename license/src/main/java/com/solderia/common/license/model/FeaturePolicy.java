/*
 * Policies a feature can carry, each paired with a lowercase text that getDescription returns and
 * getByDescription reads back.
 */
package com.solderia.common.license.model;

public enum FeaturePolicy {
	OVERWRITE("overwrite"), INCREMENT("increment");
	private String description;
    
    private FeaturePolicy(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
    
    /**
     * Matches the text exactly and case-sensitively, and returns null for unknown text or a null
     * argument.
     */
    public static FeaturePolicy getByDescription(String description) {
        for (FeaturePolicy f: FeaturePolicy.values())
            if (f.description.equals(description)) return f;
        
        return null;
    }
}
