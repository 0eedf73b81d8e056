/*
 * Runs as a command-line entry point. With exactly one argument, it parses and validates that
 * license file and prints either the errors or the license details. With any other argument count,
 * it starts the shared manager for the LM_APP_MANAGER product, prints what the first update
 * loaded, waits 160 seconds and then stops the manager.
 */
package com.solderia.common.license;

import com.solderia.common.license.validation.LicenseValidator;
import com.solderia.common.license.mapper.LicenseParser;
import com.solderia.common.license.model.License;
import com.solderia.common.license.model.ProductNames;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class Main {

  public static void main(String[] args) throws IOException {
    if (args.length == 1) {
      String fileName = args[0];
      System.out.println("Reading license file : " + fileName);
      File file = new File(fileName);

      // Exceptions from parsing are not caught here, so a bad file ends the program with a stack
      // trace.
      License license = LicenseParser.getLicenseFromFile(file);

      List<String> validationErrors = LicenseValidator.validateLicense(license);
      List<String> validationErrors2 = LicenseValidator.validateServer(license.getServer());
      validationErrors.addAll(validationErrors2);

      if (validationErrors.size() > 0) {
        System.out.println("Validation errors found:");
        System.out.println(validationErrors);
      } else {
        // Always prints true, since this branch runs only when there are no errors.
        System.out.println("License valid: " + (validationErrors.size() == 0));
        System.out.println("License expired: " + license.isExpired());
        System.out.println("Read license:");
        System.out.println(license);
        System.out.println("Product:");
        System.out.println(license.getProductName());
        System.out.println("License features:");
        System.out.println(license.getFeatures());
      }
    } else {
      LicenseFilesManager lm = LicenseFilesManager.getInstance(ProductNames.LM_APP_MANAGER.name());
      // start runs the first update on this thread, so the prints below already see the loaded
      // data.
      lm.start();
      System.out.println(lm.getServerInformation());
      System.out.println(lm.getLicenseAvailability());
      System.out.println(lm.getVendorDefinedInformation());
      try {
        // 160 seconds is far shorter than the one-day refresh, so no scheduled update runs before
        // stop.
        Thread.sleep(160000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      lm.stop();
    }
  }

}
