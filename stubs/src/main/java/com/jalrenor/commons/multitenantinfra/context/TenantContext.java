// Stand-in for the multitenant infra library's tenant context (not to be had here).
package com.jalrenor.commons.multitenantinfra.context;

import java.util.HashMap;
import java.util.Map;

/**
 * One tenant: its id and its additional properties.
 */
public class TenantContext {

    private final String id;
    private final Map<String, Object> additionalProperties;

    public TenantContext(String id, Map<String, Object> additionalProperties) {
        this.id = id;
        this.additionalProperties = new HashMap<>(additionalProperties);
    }

    public String getId() {
        return id;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }
}
