/*
 * Carries the outcome of a license acquisition attempt: the CheckOutResult and the names of the
 * features whose tokens were taken. CheckoutFlow stores those names on the new session and maps
 * them back to features to release if session creation fails.
 */
package com.solderia.shadowlm.session.flow;

import com.solderia.shadowlm.session.dto.CheckOutResult;

import java.util.Collections;
import java.util.Set;

public class AcquireResult {
  private CheckOutResult checkOutResult;
  private Set<String> acquiredFeatureNames;

  /**
   * This form leaves the feature names as an empty set rather than null, so callers can iterate
   * them without a null check.
   */
  public AcquireResult(CheckOutResult checkOutResult) {
    this.checkOutResult = checkOutResult;
    acquiredFeatureNames = Collections.emptySet();
  }

  public AcquireResult(CheckOutResult checkOutResult, Set<String> acquiredFeatureNames) {
    this.checkOutResult = checkOutResult;
    this.acquiredFeatureNames = acquiredFeatureNames;
  }

  public CheckOutResult getCheckOutResult() {
    return checkOutResult;
  }

  public void setCheckOutResult(CheckOutResult checkOutResult) {
    this.checkOutResult = checkOutResult;
  }

  public Set<String> getAcquiredFeatureNames() {
    return acquiredFeatureNames;
  }

  public void setAcquiredFeatureNames(Set<String> acquiredFeatureNames) {
    this.acquiredFeatureNames = acquiredFeatureNames;
  }

  @Override
  public String toString() {
    return "AcquireResult{" +
            "checkOutResult=" + checkOutResult +
            ", acquiredFeatureNames=" + acquiredFeatureNames +
            '}';
  }
}
