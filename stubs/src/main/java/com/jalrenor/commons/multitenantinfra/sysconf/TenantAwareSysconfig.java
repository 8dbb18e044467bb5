// Stand-in for the multitenant infra library's tenant-aware sysconfig (not to be had here).
package com.jalrenor.commons.multitenantinfra.sysconf;

import java.util.Optional;

/**
 * Reads a configuration value for the current tenant.
 */
public interface TenantAwareSysconfig {

    Optional<String> get(String key);
}
