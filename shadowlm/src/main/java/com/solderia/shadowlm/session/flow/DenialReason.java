/*
 * Reasons a checkout was refused, each pairing display text with a numeric code; Rules and Version
 * share code -53, so only the text tells them apart.
 */
package com.solderia.shadowlm.session.flow;

public enum DenialReason {
  LimitReached("Limit Reached", -4),     // "denied.by.limit"
  Rules("Denied by configured rules", -53),
  Version("Another version of software is running", -53),
  ;

  private final int code;
  private final String text;

  public int getCode() {
    return code;
  }

  public String getText() {
    return text;
  }

  DenialReason(String text, int code) {
    this.text = text;
    this.code = code;
  }

}
