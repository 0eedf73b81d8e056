/*
 * Checks a parsed License in two independent passes that return error messages instead of
 * throwing. validateLicense rebuilds each vendor definition's and each feature's encryption key
 * against the license server's MAC address. validateServer compares that MAC address with the ones
 * MacAddresses reports for this machine. An empty list means the check passed, and callers wanting
 * both checks must call both methods.
 */
package com.solderia.common.license.validation;

import com.solderia.common.license.util.MacAddresses;
import com.solderia.common.license.mapper.LicenseFeatureMapper;
import com.solderia.common.license.mapper.VendorDefinitionMapper;
import com.solderia.common.license.model.License;
import com.solderia.common.license.model.LicenseServer;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates logical integrity of a License object.
 *
 * Checks LicenseFeature and VendorDefinition encryption keys and if MAC address of this machine matches with the one from the License server.
 */
public final class LicenseValidator {

    private static final Logger log = LoggerFactory.getLogger(LicenseValidator.class);


    public static final List<String> validateLicense(License license) {
        return collectLicenseErrors(license);
    }

    public static List<String> validateServer(LicenseServer server) {
        return collectServerErrors(server);
    }

    private static final List<String> collectLicenseErrors(License license) {
        List<String> errors = new ArrayList<>();

        /**
         * Check VendorDefinedTypes for valid key
         */
        license.getVendorDefinedList().stream().forEach( vd -> {
            // Every entry is checked, so each bad key is reported rather than only the first,
            // though a key that cannot be decrypted throws instead of adding an error.
            if (!VendorDefinitionMapper.isValidEncryptionKey(vd, license.getServer().getMacAddress())) {
                errors.add("Error validating encryption key for vendor defined feature: " + vd.getName());
            }
        });

        /**
         * Check FEATURE elements for valid key
         */
        license.getFeatures().stream().forEach( f -> {
            if (!LicenseFeatureMapper.isValidEncryptionKey(f, license.getServer().getMacAddress())) {
                errors.add("Error validating encryption key for feature: " + f.getName());
            }
        });
        return errors;
    }

    private static List<String> collectServerErrors(LicenseServer server) {
        List<String> errors = new ArrayList<>();

        /**
         * Check MAC address against this System's one
         */
        List<String> macAddresses = MacAddresses.getMacAddresses();
        log.trace("Found MACs {}", macAddresses);
        // The match ignores case, e.g. aa-bb matches AA-BB, but separators must be identical.
        if (!macAddresses.stream().anyMatch( mac -> mac.equalsIgnoreCase(server.getMacAddress()))) {
            errors.add(String.format(
                    "MAC %s not found amongst the system MACs: %s.",
                    server.getMacAddress(),
                    macAddresses.toString()
            ));
        }
        return errors;
    }


}
