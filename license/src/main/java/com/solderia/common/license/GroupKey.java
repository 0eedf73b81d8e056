/*
 * Immutable key for grouping license entries: two keys are equal exactly when vendor name, name
 * and value all match, with null matching null. hashCode uses the same three fields, so equal keys
 * land in the same hash bucket.
 */
package com.solderia.common.license;

import java.util.Objects;

/**
 * Groups license entries by vendor, name and value.
 */
final class GroupKey {
  final String vendorName;
  final String name;
  final String value;

  GroupKey(String vendorName, String name, String value) {
    this.vendorName = vendorName;
    this.name = name;
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    GroupKey that = (GroupKey) o;
    return Objects.equals(vendorName, that.vendorName) && Objects.equals(name, that.name) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(vendorName, name, value);
  }

  @Override
  public String toString() {
    return "GroupKey{vendorName='" + vendorName + "', name='" + name + "', value='" + value + "'}";
  }
}
