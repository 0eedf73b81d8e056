/*
 * Checks LicenseParser against one sample file: the parsed header, the vendor-defined entry and
 * the features, the error messages for malformed input, and that LicenseValidator refuses the
 * sample. Each failure case edits the sample by text replacement or by picking some of its lines.
 */
package com.solderia.common.license;

import com.solderia.common.license.mapper.LicenseParser;
import com.solderia.common.license.model.FeaturePolicy;
import com.solderia.common.license.model.License;
import com.solderia.common.license.model.LicenseFeature;
import com.solderia.common.license.model.VendorDefinition;
import com.solderia.common.license.validation.LicenseValidator;

import java.time.LocalDate;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LicenseParserTest {

    /**
     * The first line is the header (product, MAC, host), the second the LICENSE_TYPE entry, then
     * three FEATURE lines; the last of these reuses the key AA02 of the one before it.
     */
    static final String LICENSE = String.join("\n",
            "LM_APP_MANAGER mac=0242AC110002 host=myserver",
            "VENDOR_DEFINED vendor=SoldeRia name=LICENSE_TYPE version=2 masterid=\"M-1\" value=\"NODE_LOCKED\" exp=2027-12-31 date_issued=2026-01-01 key=\"0011AABB\"",
            "FEATURE name=Seats version=1 vendor=Acme value=\"gold\" quantity=\"permanent\" exp=permanent policy=overwrite date_issued=2026-02-01 remark=\"all seats\" key=\"AA01\"",
            "FEATURE name=Seats vendor=Acme quantity=\"5\" exp=2027-06-30 policy=increment key=\"AA02\"",
            "FEATURE name=Again vendor=Acme quantity=\"7\" exp=permanent policy=increment key=\"AA02\"");

    @Test
    public void parsesEveryPartOfTheFileWithEitherLineEnding() {
        // The same content with CRLF endings must parse identically.
        for (String content : new String[] {LICENSE, LICENSE.replace("\n", "\r\n")}) {
            License license = LicenseParser.getLicenseFromContent(content);

            assertEquals("LM_APP_MANAGER", license.getProductName());
            assertEquals("mac=0242AC110002", license.getServer().getMacAddress());
            assertEquals("host=myserver", license.getServer().getServerName());
            // The license-level type, vendor and dates all come from the VENDOR_DEFINED
            // LICENSE_TYPE entry: NODE_LOCKED, SoldeRia, 2027-12-31 and 2026-01-01.
            assertEquals("NODE_LOCKED", license.getType());
            assertEquals("SoldeRia", license.getVendorName());
            assertEquals(LocalDate.of(2027, 12, 31), license.getExpirationDate());
            assertEquals(LocalDate.of(2026, 1, 1), license.getIssuingDate());

            VendorDefinition type = license.getVendorDefinedList().get(0);
            assertEquals("2", type.getVersion());
            assertEquals("M-1", type.getMasterid());
            assertEquals("0011AABB", type.getEncryptionKey());

            // The third FEATURE repeats the second one's key and is dropped.
            assertEquals(2, license.getFeatures().size());
            LicenseFeature first = license.getFeatures().get(0);
            assertEquals("Seats", first.getName());
            assertEquals("1", first.getVersion());
            assertEquals("gold", first.getValue());
            // quantity="permanent" maps to -1 (unlimited), and exp=permanent maps to a null
            // expiration date.
            assertEquals(-1, first.getQuantity());
            assertNull(first.getExpirationDate());
            assertEquals(FeaturePolicy.OVERWRITE, first.getPolicy());
            assertEquals(LocalDate.of(2026, 2, 1), first.getIssuingDate());
            assertEquals("all seats", first.getRemarks());
            assertEquals("AA01", first.getEncryptionKey());

            LicenseFeature second = license.getFeatures().get(1);
            // The second entry has no value attribute, so getValue is null, and quantity "5" is
            // parsed as the number 5.
            assertEquals(5, second.getQuantity());
            assertEquals(LocalDate.of(2027, 6, 30), second.getExpirationDate());
            assertEquals(FeaturePolicy.INCREMENT, second.getPolicy());
            assertNull(second.getValue());
        }
    }

    @Test
    public void refusesMalformedFiles() {
        String[] lines = LICENSE.split("\n");
        // Header and LICENSE_TYPE lines alone fail the size check. The next case has three lines
        // but no LICENSE_TYPE entry and fails for that absence, so the line count alone is not
        // enough.
        assertParseError(lines[0] + "\n" + lines[1], "at least 3 lines");
        assertParseError(lines[0] + "\n" + lines[2] + "\n" + lines[3], "LICENSE_TYPE");
        assertParseError(LICENSE.replace("policy=increment", "policy=sometimes"), "unknown feature policy");
        // Removing the = from the first feature's version token breaks the key=value form.
        assertParseError(LICENSE.replace("version=1 ", "version "), "expected '...=...'");
    }

    @Test
    public void validatorRefusesTheFile() {
        License license = LicenseParser.getLicenseFromContent(LICENSE);
        try {
            LicenseValidator.validateLicense(license);
            // fail throws AssertionError, which is not a RuntimeException, so an accepted file
            // escapes the catch and fails the test.
            fail("the file's keys were accepted");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("decryption failed"));
        }
        assertEquals(1, LicenseValidator.validateServer(license.getServer()).size());
    }

    /**
     * Passes only when parsing throws a RuntimeException whose message contains expected; a parse
     * that succeeds reaches fail, as in the validator test.
     */
    private static void assertParseError(String content, String expected) {
        try {
            LicenseParser.getLicenseFromContent(content);
            fail("parsed: " + content);
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expected));
        }
    }
}
