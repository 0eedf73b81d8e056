/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.solderia.common.license;

class EmptyPlaceholder {
}
