/*
 * Reads all license files for one product from a directory and merges them into effective
 * features, vendor definitions and a server entry. processLicenses must be called before the
 * getters, which return null until then. Each file is parsed and validated, and files with errors
 * or for another product are logged and dropped. Features are deduplicated by encryption key,
 * grouped by vendor, name and value, and sorted newest first inside each group.
 * buildEffectiveFeature then sums the quantities of unexpired entries and stops at the first
 * OVERWRITE entry. Vendor definitions keep the newest entry per vendor and name, and the server
 * comes from the first valid license.
 */
package com.solderia.common.license;

import com.solderia.common.license.util.EmptyChecker;
import com.solderia.common.license.validation.LicenseValidator;
import com.solderia.common.license.mapper.LicenseParser;
import com.solderia.common.license.model.BaseFeature;
import com.solderia.common.license.model.EffectiveLicenseFeature;
import com.solderia.common.license.model.FeaturePolicy;
import com.solderia.common.license.model.License;
import com.solderia.common.license.model.LicenseFeature;
import com.solderia.common.license.model.LicenseServer;
import com.solderia.common.license.model.VendorDefinition;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LicenseProcessor {
  private static final Logger logger = LoggerFactory.getLogger(LicenseProcessor.class);
  private String productName;
  private String baseDir;
  private String subDirectory;
  private String fileExtension;
  private List<EffectiveLicenseFeature> effectiveFeatures;
  private List<VendorDefinition> vendorDefinitions;
  private LicenseServer server;

  /**
   * Copies the location fields, so later changes to locationDetails do not affect this processor.
   */
  public LicenseProcessor(LicenseFileLocation locationDetails, String productName) {
    this.baseDir = locationDetails.baseDir;
    this.subDirectory = locationDetails.subDirectory;
    this.fileExtension = locationDetails.fileExtension;
    this.productName = productName;

  }

  public List<EffectiveLicenseFeature> getEffectiveFeatures() {
    return effectiveFeatures;
  }

  public List<VendorDefinition> getVendorDefinitions() {
    return vendorDefinitions;
  }

  public LicenseServer getServer2() {
    return server;
  }

  public List<EffectiveLicenseFeature> processLicenses() {
    List<License> licenses = readLicenseFiles();
    effectiveFeatures = mergeFeatures(licenses);
    vendorDefinitions = mergeVendorDefinitions(licenses);
    server = selectServer(licenses);

    logger.info("Finished processing license file/s.");
    return effectiveFeatures;
  }

  protected List<File> listLicenseFiles() {
    // Example: a baseDir of /app gives /app/license, which is scanned for names matching *.lic;
    // only files directly inside that folder are listed.
    String pathString = (baseDir + File.separator + subDirectory);
    try (DirectoryStream<java.nio.file.Path> directoryStream = Files.newDirectoryStream(Paths.get(pathString), "*." + fileExtension)) {
      List<File> files = new ArrayList<>();
      for (java.nio.file.Path path : directoryStream) {
        java.nio.file.Path fileName = path;
        files.add(fileName.toFile());
      }
      return files;
    } catch (Exception e) {
      e.printStackTrace();
      return Collections.emptyList();
    }
  }

  protected List<License> readLicenseFiles() {
    List<File> licenseFiles = listLicenseFiles();
    List<License> validLicenses = licenseFiles.stream()
        .map(file -> {
          try {
            License license = LicenseParser.getLicenseFromFile(file);
            List<String> validationErrors = LicenseValidator.validateLicense(license);
            // Server errors are merged into the license errors, so a problem of either kind
            // rejects the file.
            List<String> validationErrors2 = LicenseValidator.validateServer(license.getServer());
            validationErrors.addAll(validationErrors2);
            // The license must be issued for the expected product
            String productNameFromLicense = license.getProductName();
            // A license with no product name fails this check. If productName itself is null, the
            // exception is caught below and the file is skipped.
            if (!productName.equals(productNameFromLicense)) {
              validationErrors.add(String.format("Product %s doesn't match expected product.", productNameFromLicense));
            }
            if (!validationErrors.isEmpty()) {
              logger.error("Found errors while parsing license file {}, errors: {}", file.getAbsolutePath(), validationErrors);
              license = null;
            }

            return license;
          } catch (Exception ex) {
            logger.error("Error reading license file {}", file.getAbsolutePath());
            logger.error(ex.getMessage(), ex);
            return null;
          }
        })
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
    return validLicenses;
  }

  private List<EffectiveLicenseFeature> mergeFeatures(List<License> licenses) {
    // Keeps the first feature seen for each encryption key, so the same feature copied into
    // several files counts only once.
    List<LicenseFeature> rawFeatures =
        licenses.stream()
            .flatMap(license -> license.getFeatures().stream())
            .collect(Collectors.groupingBy(BaseFeature::getEncryptionKey))
            .entrySet()
            .stream()
            .map(entry -> entry.getValue().get(0))
            .collect(Collectors.toList());

    logger.trace("Filtered by enc key: {}", rawFeatures);

    // The sort runs before grouping, and groupingBy keeps encounter order inside each list, so
    // every group's list is ordered newest first, as buildEffectiveFeature expects.
    Map<GroupKey, List<LicenseFeature>> groupedByVVF =
        rawFeatures
            .stream()
            .sorted(Collections.reverseOrder(new FeatureComparator(this)))
            .collect(
                Collectors.groupingBy(feature -> new GroupKey(feature.getVendorName(), feature.getName(), feature.getValue())));

    logFeatureGroups(groupedByVVF);

    List<EffectiveLicenseFeature> effectiveFeatures = groupedByVVF
        .entrySet()
        .stream()
        .map(this::buildEffectiveFeature)
        .filter(Objects::nonNull)
        .collect(Collectors.toList());

    logEffectiveFeatures(effectiveFeatures);

    return effectiveFeatures;
  }

  private void logEffectiveFeatures(List<EffectiveLicenseFeature> effectiveFeatures) {
    if (logger.isInfoEnabled()) {
      logger.info("Effective license list: ");
      effectiveFeatures.forEach(feature -> {
        // Features with an empty value are logged without the value column.
        if (!EmptyChecker.isEmpty(feature.getValue())) {
          logger.info("  Feature name: {} vendor: {} value: {} quantity: {}", feature.getFeatureName(), feature.getVendorName(), feature.getValue(),
              feature.getQuantity()
          );
        } else {
          logger.info("    Feature name: {} vendor: {} quantity: {}", feature.getFeatureName(), feature.getVendorName(), feature.getQuantity());
        }
      });

      logger.info("=========================================================================================================");
    }
  }

  private void logFeatureGroups(final Map<GroupKey, List<LicenseFeature>> groupedByVVF) {
    if (logger.isInfoEnabled()) {
      groupedByVVF.entrySet().forEach((entry) -> {
        final GroupKey key = entry.getKey();
        final List<LicenseFeature> value = entry.getValue();
        logger.debug("License group by: {}", key);
        value.forEach(feature ->
            logger.debug(
                "  Feature: {}, vendor: {}, quantity: {}, issuing date: {}, expiration date: {}, policy: {}",
                feature.getName(),
                feature.getVendorName(),
                feature.getQuantity(),
                feature.getIssuingDateString(),
                feature.getExpirationDateString(),
                feature.getPolicy()
            )
        );
        logger.debug("=========================================================================================================");
      });
    }
  }

  /**
   * Walks the newest-first list of one group. Each unexpired entry adds its quantity, and expired
   * entries add nothing. Example: an unexpired entry of 5 without OVERWRITE, followed by an
   * unexpired entry of 3 with OVERWRITE, adds 5 and then 3 and stops, so any older entries are
   * ignored.
   */
  private EffectiveLicenseFeature buildEffectiveFeature(Map.Entry<GroupKey, List<LicenseFeature>> entry) {
    final GroupKey key = entry.getKey();
    final List<LicenseFeature> features = entry.getValue();
    EffectiveLicenseFeature effectiveFeature = new EffectiveLicenseFeature(key.vendorName, key.name, key.value);

    for (LicenseFeature feature : features) {
      // isAfter is strict, so a feature whose expiration date is today already counts as expired.
      if (feature.getExpirationDate() == null ||
          (feature.getExpirationDate() != null && feature.getExpirationDate().isAfter(LocalDate.now()))) {
        // -1 is sticky: once the quantity is -1, later quantities are no longer added.
        if (feature.getQuantity() == -1) {
          effectiveFeature.setQuantity(-1);
        } else if (effectiveFeature.getQuantity() != -1) {
          effectiveFeature.setQuantity(effectiveFeature.getQuantity() + feature.getQuantity());
        }
      } else {
        // An expired zero-quantity OVERWRITE entry removes the whole group, discarding any
        // quantity already added from newer entries.
        if (feature.getQuantity() == 0 && FeaturePolicy.OVERWRITE.equals(feature.getPolicy())) {
          effectiveFeature = null;
        }
      }

      // OVERWRITE ends the walk whether or not that entry has expired, so older entries never
      // count.
      if (FeaturePolicy.OVERWRITE.equals(feature.getPolicy())) {
        break;
      }
    }
    if (effectiveFeature != null) {
      // Attaches the whole group list, including expired entries and entries that were skipped.
      effectiveFeature.setFeatures(features);
    }
    return effectiveFeature;
  }

  private List<VendorDefinition> mergeVendorDefinitions(List<License> licenses) {
    logger.debug("Building vendors defined parameters list");

    // Uses the same deduplication by encryption key as for features.
    List<VendorDefinition> rawVendorDefinitions =
        licenses.stream()
            .flatMap(license -> license.getVendorDefinedList().stream())
            .collect(Collectors.groupingBy(VendorDefinition::getEncryptionKey))
            .entrySet()
            .stream()
            .map(entry -> entry.getValue().get(0))
            .collect(Collectors.toList());

    // Sorted newest first, then the first entry for each vendor and name wins. The value is left
    // out of the key, so a newer definition replaces an older one even when their values differ.
    List<VendorDefinition> filteredVendorDefinitions = rawVendorDefinitions
        .stream()
        .sorted(Collections.reverseOrder(new FeatureComparator(this)))
        .collect(Collectors.groupingBy(feature -> new GroupKey(feature.getVendorName(), feature.getName(), null)))
        .entrySet()
        .stream()
        .map(entry -> entry.getValue().get(0))
        .collect(Collectors.toList());

    logger.info("Effective vendor definitions: ");
    filteredVendorDefinitions.forEach(
        (definition) -> logger.info("  Vendor defined: {}, vendor: {}, value: {}, issuing date: {}, expiration date: {}",
            definition.getName(), definition.getVendorName(), definition.getValue(), definition.getIssuingDateString(),
            definition.getExpirationDateString()
        )
    );
    logger.info("=========================================================================================================");
    return filteredVendorDefinitions;
  }

  /**
   * Returns null when there are no valid licenses. Otherwise it takes the server of the first
   * license, in the order the directory stream returned the files, which the file system decides.
   */
  private LicenseServer selectServer(List<License> licenses) {
    LicenseServer server = null;
    if (licenses.size() > 0) {
      server = licenses.get(0).getServer();
    }
    return server;
  }

}
