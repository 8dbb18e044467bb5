/*
 * Interface model; merges create its defaultImpl, PluginImpl, when the plugin is absent.
 */
package org.jalrenor.common.model;

import org.jalrenor.common.GenerateDiffFunction;

@GenerateDiffFunction(defaultImpl = PluginImpl.class)
public interface Plugin {
    String getName();
}
