/*
 * Turns license text, given as a string or read from a file through LineReader, into a License.
 * The text is split into lines, and each line is sent by its leading keyword to LicenseInfoParser,
 * VendorDefinitionMapper or LicenseFeatureMapper. Vendor definitions and features whose encryption
 * key repeats an earlier one are dropped. The SoldeRia vendor definition named LICENSE_TYPE then
 * supplies the license type value, vendor name and dates. Key validity is not checked here.
 */
package com.solderia.common.license.mapper;

import com.solderia.common.license.util.LineReader;
import com.solderia.common.license.model.License;
import com.solderia.common.license.model.LicenseFeature;
import com.solderia.common.license.model.LicenseInformation;
import com.solderia.common.license.model.VendorDefinition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses a license file or a string containing it.
 * Supports UNIX/Windows line endings (line feed vs. carriage return + line feed).
 */
public final class LicenseParser {

    private static final Logger log = LoggerFactory.getLogger(LicenseParser.class);

    /**
     * Get License content from the content.
     */
    public static final License getLicenseFromContent(String licenseContent) {
        return parseLicense(licenseContent);
    }

    /**
     * Get License content from the file.
     */
    public static final License getLicenseFromFile(File inputFile) throws IOException {
        return parseLicenseFile(inputFile);
    }

    final static License parseLicense(String licenseContent) {
        // Content with only LF endings has no CR LF, so this split yields a single piece and
        // triggers the fallback below.
        String[] lines = licenseContent.split("\r\n");

        log.trace("Parsing license file , found {} lines.", lines.length);

        // Two or fewer pieces are read as a sign of LF endings; e.g. a five-line LF file gives one
        // piece and is split again on \n, then must still reach three lines.
        if (lines.length <= 2) {
            log.trace("Couldn't split lines by windows separators, trying UNIX separators.");

            lines = licenseContent.split("\n");

            log.trace("Parsing license file with UNIX separators, found {} lines.", lines.length);

            if (lines.length <= 2) {
                throw new RuntimeException("Parse error - should have at least 3 lines to be a valid license file, found " + lines.length);
            }
        }

        List<VendorDefinition> vds = new ArrayList<>();
        List<LicenseFeature> fts = new ArrayList<>();

        // The first line is always parsed as the header, so a malformed first line fails here even
        // when an LM_ line follows; any later LM_ line replaces this result.
        LicenseInformation tmpLic = LicenseInfoParser.parseLicenseInformation(lines[0]);

        for (String line: lines) {

            // Matching uses the trimmed line prefix, and lines with no known keyword, such as
            // blank lines, are skipped.
            if (line.trim().startsWith("LM_")) {
                tmpLic = LicenseInfoParser.parseLicenseInformation(line);
            } else if (line.trim().startsWith("VENDOR_DEFINED")) {
                VendorDefinition tempVd = VendorDefinitionMapper.parseVendorDefinition(line);
                /* Check for vendor definition dupes. */
                if (vds.stream().noneMatch(vd ->
                                    vd.getEncryptionKey().equals(tempVd.getEncryptionKey()))) {
                    // Only the first entry with a given key is kept.
                    vds.add(tempVd);
                }
            } else if (line.trim().startsWith("FEATURE")) {
                LicenseFeature tempFt = LicenseFeatureMapper.parseFeature(line);
                /* Check for feature dupes. */
                if (fts.stream().noneMatch(ft -> ft.getEncryptionKey().equals(tempFt.getEncryptionKey()))) {
                    fts.add(tempFt);
                }
            }

        }

        VendorDefinition licenseTypeDefinition = null;
        // Only the first match counts; the vendor name is compared ignoring case, while the name
        // must match exactly.
        for (VendorDefinition vendorDefined : vds) {
            if (vendorDefined.getVendorName().equalsIgnoreCase("SoldeRia") &&
                    vendorDefined.getName().equals("LICENSE_TYPE")) {
                licenseTypeDefinition = vendorDefined;
                break;
            }
        }

        if (licenseTypeDefinition == null) {
            throw new RuntimeException("Couldn't determine license type, LICENSE_TYPE vendor defined element, not found.");
        }

        return new License(tmpLic.getProductName(), tmpLic.getServer(),
                licenseTypeDefinition.getValue(),
                licenseTypeDefinition.getVendorName(),
                licenseTypeDefinition.getExpirationDate(),
                licenseTypeDefinition.getIssuingDate(), fts, vds);
    }

    final static License parseLicenseFile(File inputFile) throws IOException {
        try (FileInputStream fis = new FileInputStream(inputFile)) {
            // LineReader returns LF-only text, so file input always takes the LF fallback in
            // parseLicense, and the stream is closed even if parsing throws.
            return parseLicense(LineReader.readAllLines(fis));
        }
    }

}
