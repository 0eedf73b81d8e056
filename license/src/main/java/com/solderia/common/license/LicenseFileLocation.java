/*
 * Gives the default lookup for license files: files ending in .lic inside a license folder under
 * the working directory.
 */
package com.solderia.common.license;

public class LicenseFileLocation {
  String baseDir = System.getProperty("user.dir");
  String subDirectory = "license";
  String fileExtension = "lic";
}
