/*
 * Holds the shared LicenseFilesManager, which is built when this holder class is first
 * initialized.
 */
package com.solderia.common.license;

final class InstanceHolder {
    final static LicenseFilesManager instance = new LicenseFilesManager();
}
