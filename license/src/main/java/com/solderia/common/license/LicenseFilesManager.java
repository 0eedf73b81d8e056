/*
 * Keeps the latest merged license data in memory and refreshes it once a day. start runs the first
 * update on the calling thread. Each update builds a fresh LicenseProcessor, publishes its
 * features, vendor definitions and server through atomic references, and then schedules the next
 * run on a single-thread executor. On any failure the two lists are reset to empty and the server
 * to null. stop sets a flag that is checked before and after each update, and it shuts the
 * executor down.
 */
package com.solderia.common.license;

import com.solderia.common.license.model.EffectiveLicenseFeature;
import com.solderia.common.license.model.LicenseServer;
import com.solderia.common.license.model.VendorDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LicenseFilesManager {
  private static final Logger logger = LoggerFactory.getLogger(LicenseFilesManager.class);
  /**
   * Combined with the delay of 1 passed in updateLicenseFeatures, this makes updates run once a
   * day.
   */
  private static final TimeUnit timeUnit = TimeUnit.DAYS;
  private static String productName;
  private volatile ScheduledExecutorService executor;
  private volatile boolean stopped = false;

  private final AtomicReference<List<EffectiveLicenseFeature>> licenseFeatures = new AtomicReference<>();
  private final AtomicReference<List<VendorDefinition>> vendorDefinitions = new AtomicReference<>();
  private final AtomicReference<LicenseServer> serverInfo = new AtomicReference<>();

  LicenseFilesManager() {
    logger.info("Initializing License Manager.");
  }

  /**
   * The product name is static and shared by the single instance, so each call replaces it, and
   * the next update reads the new value.
   */
  public static final LicenseFilesManager getInstance(String productName) {
    LicenseFilesManager.productName = productName;
    return InstanceHolder.instance;
  }

  public final void start() {
    updateLicenseFeatures();
  }

  public final void stop() {
    stopped = true;
    if (executor != null) {
      executor.shutdownNow();
    }
  }

  private void scheduleUpdate(int delay, TimeUnit timeUnit) {
    // The executor is created lazily on the first reschedule, so stop before start finds it null
    // and only sets the flag.
    if (executor == null) {
      executor = Executors.newSingleThreadScheduledExecutor();
    }
    executor.schedule(this::updateLicenseFeatures, delay, timeUnit);
  }

  /**
   * Synchronized so the direct call from start and a scheduled run never process files at the same
   * time.
   */
  private synchronized void updateLicenseFeatures() {
    if(stopped){
      return;
    }
    logger.trace("Running license features update.");
    try {
      LicenseProcessor processor = new LicenseProcessor(new LicenseFileLocation(), productName);
      List<EffectiveLicenseFeature> features = processor.processLicenses();
      logger.debug("Read {} features.", features.size());
      licenseFeatures.set(processor.getEffectiveFeatures());
      vendorDefinitions.set(processor.getVendorDefinitions());
      serverInfo.set(processor.getServer2());
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
      // Readers get empty lists rather than stale data after a failed update.
      licenseFeatures.set(Collections.emptyList());
      vendorDefinitions.set(Collections.emptyList());
      serverInfo.set(null);
    }

    // Checked again because stop may be called while files are being processed.
    if(!stopped){
      scheduleUpdate(1, timeUnit);
    }
  }

  /**
   * Returns null until start has completed its first update.
   */
  public final List<EffectiveLicenseFeature> getLicenseAvailability() {
    List<EffectiveLicenseFeature> features = licenseFeatures.get();
    return features;
  }

  /**
   * Requires start to have run, because the list is null before the first update. Only the first
   * feature with a matching name is returned.
   */
  public final Optional<EffectiveLicenseFeature> getLicenseFeatureAvailability(String featureName) {
    List<EffectiveLicenseFeature> features = licenseFeatures.get();
    return features.stream()
        .filter(feature -> feature.getFeatureName().equals(featureName))
        .findFirst();
  }

  public final List<VendorDefinition> getVendorDefinedInformation() {
    List<VendorDefinition> vendorDefinitions = this.vendorDefinitions.get();
    return vendorDefinitions;
  }

  public final LicenseServer getServerInformation() {
    return serverInfo.get();
  }
}
