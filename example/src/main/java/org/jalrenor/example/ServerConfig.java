package org.jalrenor.example;

import org.jalrenor.common.GenerateDiffFunction;

/**
 * A small settings object: the processor generates DiffFunctionsImpl in this package for it.
 */
@GenerateDiffFunction
public class ServerConfig {

    private String host;
    private Integer port;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
