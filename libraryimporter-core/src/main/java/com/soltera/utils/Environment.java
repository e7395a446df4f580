/*
 * Lists three environments: production, staging and local.
 */
package com.soltera.utils;

public enum Environment {
    PRODUCTION, STAGING, LOCAL
}
