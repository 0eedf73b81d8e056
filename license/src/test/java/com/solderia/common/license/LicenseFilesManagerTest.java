/*
 * Tests the license files manager end to end on a temporary folder. Also tests two rules it relies
 * on: the feature order of FeatureComparator and the date window of License.isExpired.
 */
package com.solderia.common.license;

import com.solderia.common.license.model.License;
import com.solderia.common.license.model.LicenseFeature;
import com.solderia.common.license.model.ProductNames;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LicenseFilesManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void refusedAndForeignFilesGiveNoLicense() throws Exception {
        File licenseDir = folder.newFolder("license");
        // The parser test's sample parses, but its keys fail validation, so this is a refused
        // file; notes.txt adds a file that is not a license at all.
        Files.write(new File(licenseDir, "my.lic").toPath(), LicenseParserTest.LICENSE.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(licenseDir, "notes.txt").toPath(), "not a license".getBytes(StandardCharsets.UTF_8));
        String userDir = System.getProperty("user.dir");
        // The test expects the manager to look for the license folder under user.dir, so the
        // property points at the temporary root for the run and is restored in finally.
        System.setProperty("user.dir", folder.getRoot().getAbsolutePath());
        LicenseFilesManager manager = LicenseFilesManager.getInstance(ProductNames.LM_APP_MANAGER.name());
        try {
            manager.start();
        } finally {
            // stop runs even when start throws, and the assertions below read the results after
            // stop.
            manager.stop();
            System.setProperty("user.dir", userDir);
        }
        assertTrue(manager.getLicenseAvailability().isEmpty());
        assertTrue(manager.getVendorDefinedInformation().isEmpty());
        assertFalse(manager.getLicenseFeatureAvailability("Seats").isPresent());
        assertNull(manager.getServerInformation());
    }

    @Test
    public void comparatorOrdersByIssuingThenExpirationWithPermanentLast() {
        LocalDate day = LocalDate.of(2026, 1, 1);
        LicenseFeature older = feature(day, day.plusDays(30));
        LicenseFeature newer = feature(day.plusDays(1), day.plusDays(2));
        LicenseFeature sameIssueLaterExpiry = feature(day, day.plusDays(60));
        LicenseFeature permanent = feature(day, null);
        List<LicenseFeature> features = Arrays.asList(permanent, newer, sameIssueLaterExpiry, older);
        features.sort(new FeatureComparator(null));
        // Trace: older, sameIssueLaterExpiry and permanent share the issue day, so expiry decides
        // their order (+30, +60, then null last). newer is issued a day later and goes last even
        // though it expires first, so issue date outranks expiry.
        assertEquals(Arrays.asList(older, sameIssueLaterExpiry, permanent, newer), features);
        assertEquals(0, new FeatureComparator(null).compare(permanent, feature(day, null)));
    }

    @Test
    public void licenseIsExpiredOutsideItsDates() {
        LocalDate today = LocalDate.now();
        // Both bounds are inclusive: a license issued and expiring today is not expired, and a
        // null date leaves that side of the window open.
        assertFalse(license(today, today).isExpired());
        assertFalse(license(null, null).isExpired());
        // Issued tomorrow counts as expired, just as expired yesterday does, so isExpired means
        // outside the window on either side.
        assertTrue(license(today.plusDays(1), null).isExpired());
        assertTrue(license(null, today.minusDays(1)).isExpired());
    }

    private static LicenseFeature feature(LocalDate issued, LocalDate expires) {
        return new LicenseFeature("Seats", null, 1, null, issued, expires, null, null, false);
    }

    private static License license(LocalDate issued, LocalDate expires) {
        License license = new License();
        license.setIssuingDate(issued);
        license.setExpirationDate(expires);
        return license;
    }
}
