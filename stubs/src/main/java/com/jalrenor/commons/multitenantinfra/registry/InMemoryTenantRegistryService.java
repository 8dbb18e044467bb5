// Stand-in for the multitenant infra library's tenant registry: keeps the tenants in memory.
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A put calls the changed callbacks whose keys differ between the old and the new tenant; a remove
 * calls the deleted callbacks.
 */
public class InMemoryTenantRegistryService implements TenantRegistryService {

    private final Map<String, TenantContext> tenants = new ConcurrentHashMap<>();
    private final Map<Consumer<String>, Set<String>> changedListeners = new ConcurrentHashMap<>();
    private final List<Consumer<String>> deletedListeners = new CopyOnWriteArrayList<>();

    @Override
    public void registerForTenantChanged(String name, Consumer<String> onChanged, Set<String> keys) {
        changedListeners.put(onChanged, keys);
    }

    @Override
    public void registerForTenantDeleted(String name, Consumer<String> onDeleted) {
        deletedListeners.add(onDeleted);
    }

    @Override
    public Map<String, TenantContext> getAllTenantContexts() {
        return Map.copyOf(tenants);
    }

    @Override
    public TenantContext getTenantContext(String id) throws TenantRegistryException {
        TenantContext context = tenants.get(id);
        if (context == null) {
            throw new TenantRegistryException("Unknown tenant " + id);
        }
        return context;
    }

    public void put(TenantContext context) {
        TenantContext previous = tenants.put(context.getId(), context);
        changedListeners.forEach((listener, keys) -> {
            boolean changed = keys.stream().anyMatch(key -> previous == null
                    ? context.getAdditionalProperties().containsKey(key)
                    : !Objects.equals(previous.getAdditionalProperties().get(key), context.getAdditionalProperties().get(key)));
            if (changed) {
                listener.accept(context.getId());
            }
        });
    }

    public void remove(String id) {
        if (tenants.remove(id) != null) {
            deletedListeners.forEach(listener -> listener.accept(id));
        }
    }
}
