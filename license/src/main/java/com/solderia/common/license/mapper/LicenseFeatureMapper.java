package com.solderia.common.license.mapper;

import com.solderia.common.license.util.EmptyChecker;
import com.solderia.common.license.model.DomainConstants;
import com.solderia.common.license.model.FeaturePolicy;
import com.solderia.common.license.model.LicenseFeature;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * License feature represents each line of products in a License.
 *
 * Some features are marked as having multiple values (multiple feature lines in the license file with the same feature name).
 */
public final class LicenseFeatureMapper {

    /**
     * Provides the Feature encryption key, implementation dependent on the implementation of {@link TripleDES} class.
     */

    public static final String getEncryptionKey(LicenseFeature feature, String macAddress) {
        return buildEncryptionKey(feature,  macAddress);
    }

    /**
     * Rebuild the encryption key and derives a String that is compared to the original String created during encryption.
     */

    public static final boolean isValidEncryptionKey(LicenseFeature feature, String macAddress) {
        return checkEncryptionKey(feature,  macAddress);
    }

    /**
     * Builds the useful key string that will be enciphered.
     *
     * Format is:
     *
     MAC_address + name + version + vendor + value + quantity + expiration_date + policy + issuing_date
     */
    final static String buildKeyString(LicenseFeature feature, String macAddress) {
        StringBuilder sb = new StringBuilder();
        sb.append(macAddress);
        sb.append(feature.getName());
        String version = feature.getVersion();
        sb.append(version != null ? version : "");
        String vendorName = feature.getVendorName();
        sb.append(vendorName != null ? vendorName : "");
        if (!EmptyChecker.isEmpty(feature.getValue())) {
            sb.append(feature.getValue());
        }
        sb.append(feature.getQuantity());
        String expirationDate = feature.getExpirationDateString();
        sb.append(expirationDate.equals("permanent") ? "9999-12-31" : expirationDate);
        sb.append(feature.getPolicy().getDescription());
        sb.append(feature.getIssuingDateString());

        return sb.toString().toLowerCase();
    }

    /**
     * Parses a FEATURE line.
     */
    final static LicenseFeature parseFeature(String line) {

        List<String> tokens = TokenSplitter.tokenize(line);

        if (! tokens.get(0).equals("FEATURE")) {
            throw new RuntimeException("Parse error - should start with FEATURE near " + tokens.get(0));
        }

        /*
            FEATURE name=<name> [version=<version>] vendor=<vendor> [value=“some arbitrary value”]
            quantity=<some number or ‘permanent’> exp=<date(yyyy-mm-dd) or ‘permanent’>
            policy=<policy> {[date_issued= yyyy-mm-dd]} remark=“some remark” key=“……”
         */

        String name = null, version = null, vendor = null, value = null;
        int quantity = 0;
        LocalDate expDate = null;
        FeaturePolicy policy = null;
        LocalDate issuingDate = null;
        String remark = null, key = null;

        for (String token : tokens.subList(1, tokens.size())) {
            String[] tokenParts = token.split("=");
            if (tokenParts.length < 2) {
                throw new RuntimeException("Parse error - expected '...=...' near " + token);
            }

            /* name=<name> */
            if (tokenParts[0].equals("name")) {
                name = tokenParts[1];
                if (name.trim().length() == 0) {
                    throw new RuntimeException("Parse error - expected 'name=...' near " + token);
                }

                /* version=<version> */
            } else if (tokenParts[0].equals("version")) {
                version = tokenParts[1];

                /* vendor=<vendor> */
            } else if (tokenParts[0].equals("vendor")) {
                vendor = tokenParts[1];
                if (vendor.trim().length() == 0) {
                    throw new RuntimeException("Parse error - expected 'vendor=...' near " + token);
                }

                /* value=“some arbitrary value” */
            } else if (tokenParts[0].equals("value")) {
                String tempVal = tokenParts[1].substring(1, tokenParts[1].length() - 1).trim();
                if (tempVal.length() > 0) {
                    value = tempVal;
                }

                /* quantity=<some number or ‘permanent’> */
            } else if (tokenParts[0].equals("quantity")) {
                String tempVal = tokenParts[1].substring(1, tokenParts[1].length() - 1);
                if (tempVal.trim().length() > 0) {
                    if ("permanent".equals(tempVal)) {
                        quantity = -1;
                    } else {
                        quantity = Integer.parseInt(tempVal);
                    }
                }

                /* exp=<date(yyyy-mm-dd) or ‘permanent’> */
            } else if (tokenParts[0].equals("exp")) {
                String tempVal = tokenParts[1].trim();
                if (tempVal.length() > 0) {
                    if (!tempVal.equals("permanent")) {
                        expDate = LocalDate.parse(tempVal, DateTimeFormatter.ISO_LOCAL_DATE);
                    }
                }

                /* policy=<policy> */
            } else if (tokenParts[0].equals("policy")) {
                String tempVal = tokenParts[1];
                policy = FeaturePolicy.getByDescription(tempVal);
                if (policy == null) {
                    throw new RuntimeException("Parse error - unknown feature policy for value " + tempVal);
                }

                /* [date_issued=yyyy-mm-dd] */
            } else if (tokenParts[0].equals("date_issued")) {
                String tempVal = tokenParts[1];
                if (tempVal.trim().length() > 0) {
                    if (!tempVal.equals("permanent")) {
                        issuingDate = LocalDate.parse(tempVal, DateTimeFormatter.ISO_LOCAL_DATE);
                    }
                }

                /* remark=“some remark” */
            } else if (tokenParts[0].equals("remark")) {
                remark = tokenParts[1].substring(1, tokenParts[1].length() - 1);

                /* key=“……” */
            } else if (tokenParts[0].equals("key")) {
                key = parseKeyValue(token);
            }
        }

        boolean feat = false;

        /* If list contains this feature name, then the feature may have multiple values. */
        if (DomainConstants.MULTIPLE_VALUE_FEATURES.contains(name)) {
            feat = true;
        }

        LicenseFeature fet = new LicenseFeature(name, version, quantity,
                policy, issuingDate, expDate, remark, value, feat, vendor);
        fet.setEncryptionKey(key);
        return fet;
    }

    /**
     * @param key="...."
     * @return the string between quotes
     */
    final static String parseKeyValue(String key) {
        int i = key.indexOf('=');
        if (i == -1) {
            throw new RuntimeException("Parse error - expected 'key=\"...\"' near " + key);
        }
        /*
        * Get the substring of the string.
        */
        return key.substring(i + 2, key.length() - 1);
    }

    /**
     * Checks for feature encryption key match.
     *
     */
    final static boolean checkEncryptionKey(LicenseFeature feature, String macAddress) {
        boolean valid = false;
        /*
         * We decrypt the specific feature.
         */
        String decrypted = TripleDES.decrypt(feature.getEncryptionKey());
        /*
         * We build the key.
         */
        String expected = buildKeyString(feature, macAddress);

        if (decrypted.toLowerCase().equals(expected)) {
            valid = true;
        }

        return valid;
    }

    /**
     * Builds and encrypts the key string of a feature.
     *
     */
    final static String buildEncryptionKey(LicenseFeature feature, String macAddress) {
        String keyToBuild = buildKeyString(feature,  macAddress);
        String encryptedKey = TripleDES.encrypt(keyToBuild);
        return encryptedKey;
    }


}
