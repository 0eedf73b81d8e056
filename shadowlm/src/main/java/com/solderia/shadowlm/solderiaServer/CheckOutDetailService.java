/*
 * Fills a checkout rule object from cached data: groups from the configuration updater's
 * user-group map, the project from userProject, and version and vendor from the feature whose name
 * matches the product, ignoring case; when no feature matches, version and vendor are left as they
 * were.
 */
package com.solderia.shadowlm.solderiaServer;

import com.solderia.shadowlm.configuration.Feature;
import com.solderia.shadowlm.configuration.FeatureRepository;
import com.solderia.shadowlm.rules.CheckOutRuleObject;
import com.solderia.shadowlm.vendor.Vendor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class CheckOutDetailService {
	
	private volatile Map<String,String> userProject = Collections.emptyMap();
	
	@Autowired private FeatureRepository featureRepository;
	@Autowired private SoldeRiaConfigurationUpdater configuration;
	
	public void populateDetails(CheckOutRuleObject ruleObject) {
		Map<String,List<String>> userGroups = configuration.getUserGroups();
		String user = ruleObject.getUser();
		List<String> groups = userGroups.get(user);
		// Groups are set only for a non-empty list, so a user with no entry keeps whatever the
		// object already held.
		if(groups != null && groups.size() > 0) {
			ruleObject.setGroups(groups);
		}
		ruleObject.setProject(userProject.get(user));
		Feature feature = featureRepository.findByNameIgnoreCase(ruleObject.getProduct());
		if(feature != null) {
			ruleObject.setVersion(feature.getFeatureVersion());
			Vendor vendor = feature.getVendor();
			if(vendor != null) {
				ruleObject.setVendor(vendor.getName());
			}
		}
	}

}
