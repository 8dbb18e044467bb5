// Stand-in for the multitenant infra library's tenant registry (not to be had here).
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Holds the tenants and tells listeners when one of them changes or is deleted.
 */
public interface TenantRegistryService {

    void registerForTenantChanged(String name, Consumer<String> onChanged, Set<String> keys) throws TenantRegistryException;

    void registerForTenantDeleted(String name, Consumer<String> onDeleted) throws TenantRegistryException;

    Map<String, TenantContext> getAllTenantContexts() throws TenantRegistryException;

    TenantContext getTenantContext(String id) throws TenantRegistryException;
}
