/*
 * Where an action's script runs; CheckOutAction stores it by constant name.
 */
package com.solderia.shadowlm.rules;

public enum RunAt {
    Application,Service;
}
