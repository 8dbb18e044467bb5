/*
 * Route with a path and a repo marked DiffReference, so a merge sets the repo by looking up its
 * key.
 */
package org.jalrenor.common.model;

import org.jalrenor.common.DiffReference;
import org.jalrenor.common.GenerateDiffFunction;

@GenerateDiffFunction
public class Route {
    private String path;
    private Repo repo;

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    @DiffReference
    public Repo getRepo() { return repo; }
    public void setRepo(Repo repo) { this.repo = repo; }
}
