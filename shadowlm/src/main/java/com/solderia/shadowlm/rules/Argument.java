/*
 * Names of rule arguments; Condition.validateConstantValue parses argument names into it.
 */
package com.solderia.shadowlm.rules;

public enum Argument {
    time,
    application,
    username,
    workstation,
    groups,
    version,
    vendor
}
