/*
 * Root model for the diff tests. It holds each kind of member the generator handles: plain values,
 * an enum, nested objects, a keyed list and a keyed map of repos, an atomic list, references, an
 * interface, a self-diffing type, a type from another package and an ignored field.
 */
package org.jalrenor.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.common.DiffAtomic;
import org.jalrenor.common.DiffIgnore;
import org.jalrenor.common.DiffReference;
import org.jalrenor.common.DiffReferenceable;
import org.jalrenor.common.GenerateDiffFunction;
import org.jalrenor.common.model.other.Owner;

@GenerateDiffFunction
public class Settings {
    private String name;
    private Integer port;
    private boolean enabled;
    /**
     * Defaults to DEV, so a diff against a graph with mode set reports "dev" on the left.
     */
    private Mode mode = Mode.DEV;
    private Proxy proxy;
    /**
     * repos and mirrors start empty and mutable, so merges can add entries without creating the
     * container.
     */
    private List<Repo> repos = new ArrayList<>();
    private Map<String, Repo> mirrors = new HashMap<>();
    private List<String> tags;
    private List<Route> routes;
    private Repo defaultRepo;
    private Owner owner;
    private Plugin plugin;
    private Checksum checksum;
    private String secret;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode; }
    public Proxy getProxy() { return proxy; }
    public void setProxy(Proxy proxy) { this.proxy = proxy; }
    /**
     * DiffReferenceable makes repos the collection in which reference values, such as defaultRepo
     * and Route.repo, are looked up by key.
     */
    @DiffReferenceable
    public List<Repo> getRepos() { return repos; }
    public void setRepos(List<Repo> repos) { this.repos = repos; }
    public Map<String, Repo> getMirrors() { return mirrors; }
    public void setMirrors(Map<String, Repo> mirrors) { this.mirrors = mirrors; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }
    @DiffAtomic
    public List<Route> getRoutes() { return routes; }
    public void setRoutes(List<Route> routes) { this.routes = routes; }
    /**
     * The reference is diffed as its key, such as "shared" to "added", and not as a nested Repo.
     */
    @DiffReference
    public Repo getDefaultRepo() { return defaultRepo; }
    public void setDefaultRepo(Repo defaultRepo) { this.defaultRepo = defaultRepo; }
    public Owner getOwner() { return owner; }
    public void setOwner(Owner owner) { this.owner = owner; }
    public Plugin getPlugin() { return plugin; }
    public void setPlugin(Plugin plugin) { this.plugin = plugin; }
    public Checksum getChecksum() { return checksum; }
    public void setChecksum(Checksum checksum) { this.checksum = checksum; }
    @DiffIgnore
    public String getSecret() { return secret; }
    public void setSecret(String secret) { this.secret = secret; }
}
