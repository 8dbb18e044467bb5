// Stand-in for the multitenant infra library's tenant context service (not to be had here).
package com.jalrenor.commons.multitenantinfra.context;

import java.util.Optional;

/**
 * Gives the tenant of the current execution, if any.
 */
public interface TenantContextService {

    Optional<TenantContext> getOptionalTenantContext();
}
