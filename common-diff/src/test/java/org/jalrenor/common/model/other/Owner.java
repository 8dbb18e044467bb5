/*
 * Annotated model in a second package, so it belongs to that package's own DiffFunctionsImpl.
 */
package org.jalrenor.common.model.other;

import org.jalrenor.common.GenerateDiffFunction;

@GenerateDiffFunction
public class Owner {
    private String name;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
