/*
 * Product identifiers; each constant name starts with the LM_ prefix defined in
 * LicenseFileKeyword.
 */
package com.solderia.common.license.model;

public enum ProductNames {
	LM_SERVER,
	LM_APP_MANAGER 

}
