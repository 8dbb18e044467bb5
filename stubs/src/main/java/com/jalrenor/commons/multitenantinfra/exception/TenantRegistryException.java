// Stand-in for the multitenant infra library's registry exception (not to be had here).
package com.jalrenor.commons.multitenantinfra.exception;

public class TenantRegistryException extends Exception {

    public TenantRegistryException(String message) {
        super(message);
    }
}
