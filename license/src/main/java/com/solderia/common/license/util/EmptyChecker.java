package com.solderia.common.license.util;

/**
 * Checks for null or empty string values.
 */

public class EmptyChecker {

    public static boolean isEmpty(Object obj) {
        return (obj == null || "".equals(obj)) ;
    }

}
