/*
 * Concrete plugin with a settable name, which merges are expected to create for the Plugin
 * interface.
 */
package org.jalrenor.common.model;

import org.jalrenor.common.GenerateDiffFunction;

@GenerateDiffFunction
public class PluginImpl implements Plugin {
    private String name;

    @Override
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
