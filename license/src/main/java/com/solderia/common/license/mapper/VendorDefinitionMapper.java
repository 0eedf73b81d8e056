/*
 * Parses VENDOR_DEFINED lines into VendorDefinition objects and builds or checks their encryption
 * keys. parseVendorDefinition tokenizes the line with TokenSplitter and fills fields from
 * key=value tokens; the quoted key text is attached without decoding. buildKeyString joins the MAC
 * address and the definition's fields into one lowercase string. buildEncryptionKey encrypts that
 * string with TripleDES, and checkEncryptionKey decrypts the stored key and compares it with a
 * freshly built string. A key therefore checks true only when the same field values and MAC
 * address are supplied as when it was built.
 */
package com.solderia.common.license.mapper;

import com.solderia.common.license.model.VendorDefinition;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides logical helpers for validating the license file Vendor Defined Types ( VENDOR_DEFINED elements )
 */
public final class VendorDefinitionMapper {

    private static final Logger log = LoggerFactory.getLogger(VendorDefinitionMapper.class);

    /**
     * The result is the Base64 TripleDES ciphertext of buildKeyString for this MAC address.
     */
    public final static String getEncryptionKey(VendorDefinition vendorDefinition, String macAddress) {
        return buildEncryptionKey(vendorDefinition, macAddress);
    }

    /**
     * Rebuild the encryption key and derives a String that is compared to the original String created during encryption.
     */
    public final static boolean isValidEncryptionKey(VendorDefinition vendorDefinition, String macAddress) {
        // A null or undecodable stored key makes TripleDES.decrypt throw RuntimeException instead
        // of this returning false.
        return checkEncryptionKey(vendorDefinition, macAddress);
    }

    /**
     * Builds the useful key string that will be enciphered.
     *
     * Format is:
     * MAC_address + name + version + vendor + value + expiration_date + issuing_date + masterid
     */
    final static String buildKeyString (VendorDefinition vendorDefinition, String macAddress) {
        StringBuilder sb = new StringBuilder();

        // Order must match the string the key was built from; e.g. MAC AB, name N, no version,
        // vendor V, value X and permanent expiry give abnvx9999-12-31, followed by the issuing
        // date string and masterid.
        sb.append(macAddress);
        sb.append(vendorDefinition.getName());
        String version = vendorDefinition.getVersion();
        sb.append(version != null ? version : "");
        // Vendor name and value are appended without a null check, so a null there becomes the
        // text null in the string.
        sb.append(vendorDefinition.getVendorName());
        sb.append(vendorDefinition.getValue());

        String expirationDate = vendorDefinition.getExpirationDateString();
        // The literal permanent is swapped for 9999-12-31 before appending.
        sb.append(expirationDate.equals("permanent") ? "9999-12-31" : expirationDate);

        sb.append(vendorDefinition.getIssuingDateString());

        String masterid = vendorDefinition.getMasterid();
        sb.append(masterid != null ? masterid : "");

        // Lowercasing here, together with lowercasing the decrypted text in checkEncryptionKey,
        // makes the comparison ignore case in every field, including the MAC address.
        return sb.toString().toLowerCase();
    }

    /**
     * Parses a VENDOR_DEFINED line.
     */
    final static VendorDefinition parseVendorDefinition(String line) {

        List<String> tokens = TokenSplitter.tokenize(line);

        // The parser calls this only for lines starting with VENDOR_DEFINED, but the first token
        // must equal it exactly, so a token such as VENDOR_DEFINEDX fails here.
        if (!tokens.get(0).equals("VENDOR_DEFINED")) {
            throw new RuntimeException("Parse error - should start with VENDOR_DEFINED near " + tokens.get(0));
        }

		/*
			VENDOR_DEFINED vendor=<vendor_name> name=<name> [version=<version>] [masterid="…"] [value="…"]
			exp=<date(yyyy-mm-dd) or ‘permanent’> {[date_issued=yyyy-mm-dd]} key="……"
        */

        String vendorName = null, name = null, version = null, masterId = null, value = null;
        LocalDate expirationDate = null;
        LocalDate issuingDate = null;
        String encodedKey = null;

        for (String s : tokens.subList(1, tokens.size())) {
            // Splitting on every '=' keeps only the text up to the second '=' in tokenParts[1],
            // which is why key tokens, whose Base64 text may end in '=', are reparsed whole below.
            String[] tokenParts = s.split("=");
            // A bare token with no '=' aborts the whole parse.
            if (tokenParts.length < 2) {
                throw new RuntimeException("Parse error - expected '...=...' near " + s);
            }

			/* vendor=<vendor_name> */
            if (tokenParts[0].equalsIgnoreCase("vendor")) {
                vendorName = tokenParts[1];

            /* name=<name> */
            } else if (tokenParts[0].equalsIgnoreCase("name")) {
                name = tokenParts[1];
                if (name.trim().length() == 0) {
                    throw new RuntimeException("Parse error - expected 'name=...' near " + s);
                }

            /* version=<version> */
            } else if (tokenParts[0].equalsIgnoreCase("version")) {
                version = tokenParts[1];

            /* masterid=”…” */
            } else if (tokenParts[0].equalsIgnoreCase("masterid")) {
                /*
                 * Strip quotes.
                 */
                masterId = stripQuotes(tokenParts[1]);

            /* value= “…” */
            } else if (tokenParts[0].equalsIgnoreCase("value")) {
                String tempVal = stripQuotes(tokenParts[1]);
                // A blank quoted value leaves value null rather than empty.
                if (tempVal.trim().length() > 0) {
                    value = tempVal.trim();
                }

            /* exp=<date(yyyy-mm-dd) or ‘permanent’> */
            } else if (tokenParts[0].equalsIgnoreCase("exp")) {
                String tempVal = tokenParts[1];
                if (tempVal.trim().length() > 0) {
                    // permanent leaves expirationDate null; any other text must be ISO yyyy-MM-dd,
                    // or LocalDate.parse throws DateTimeParseException.
                    if (!tempVal.equals("permanent")) {
                        expirationDate = LocalDate.parse(tempVal, DateTimeFormatter.ISO_LOCAL_DATE);
                        log.trace("Found expiration date {}.", expirationDate);
                    }
                }

            /* [date_issued=yyyy-mm-dd] */
            } else if (tokenParts[0].equalsIgnoreCase("date_issued")) {
                String tempVal = tokenParts[1];
                if (tempVal.trim().length() > 0) {
                    // Same rules as exp, and a line with no date_issued token also leaves
                    // issuingDate null.
                    if (!tempVal.equals("permanent")) {
                        issuingDate = LocalDate.parse(tempVal, DateTimeFormatter.ISO_LOCAL_DATE);
                        log.trace("Found issuing date {}.", issuingDate);
                    }
                }
            /* key="……" */
            } else if (tokenParts[0].equalsIgnoreCase("key")) {
                // The whole token is passed so '=' characters inside the Base64 text survive;
                // parseKeyValue drops everything up to and including '=' and the quote after it,
                // plus the final quote.
                encodedKey = LicenseFeatureMapper.parseKeyValue(s);
            }
        }

        // A missing token leaves its field null, including name, since the blank check runs only
        // when a name token appears.
        VendorDefinition vd = new VendorDefinition(name, version, vendorName, expirationDate, issuingDate, value, masterId);
        vd.setEncryptionKey(encodedKey);
        return vd;
    }

    /**
     * Strip opening and closing quotes or double quotes from tokens like value="hello world".
     */
    private static String stripQuotes(String tvl) {
        // Drops the first and last characters without checking that they are quotes, then trims;
        // e.g. "\" a b \"" becomes "a b", and a value shorter than two characters throws
        // StringIndexOutOfBoundsException.
        return tvl.substring(1, tvl.length() - 1).trim();
    }

    /**
     * Builds and encrypts the key string of a vendor definition.
     *
     */
    final static String buildEncryptionKey(VendorDefinition license, String macAddress) {
        // This builds the same string that checkEncryptionKey rebuilds, so a key issued here
        // checks true for the same MAC and fields.
        String keyToBuild = buildKeyString(license, macAddress);
        String encryptedKey = TripleDES.encrypt(keyToBuild);
        return encryptedKey;
    }

    /**
     * Checks for the encryption key match.
     */
    final static boolean checkEncryptionKey(VendorDefinition vendorDefinition, String macAddress) {
        boolean valid = false;

        // Decrypt the key;
        String decrypted = TripleDES.decrypt(vendorDefinition.getEncryptionKey());
        // Build the key string.
        String expected = buildKeyString(vendorDefinition, macAddress);

        // decrypted is lowercased because expected already is.
        if (decrypted.toLowerCase().equals(expected)) {
            valid = true;
        }

        return valid;
    }

}
