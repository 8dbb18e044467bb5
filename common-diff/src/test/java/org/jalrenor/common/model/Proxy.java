/*
 * Proxy settings with a host, a port and a nested route. Only host carries DiffInclude, and the
 * generated diff reports a host change while leaving out a port change.
 */
package org.jalrenor.common.model;

import org.jalrenor.common.DiffInclude;
import org.jalrenor.common.GenerateDiffFunction;

@GenerateDiffFunction
public class Proxy {
    private String host;
    private Integer port;
    private Route route;

    @DiffInclude
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
    public Integer getPort() { return port; }
    public void setPort(Integer port) { this.port = port; }
    public Route getRoute() { return route; }
    public void setRoute(Route route) { this.route = route; }
}
