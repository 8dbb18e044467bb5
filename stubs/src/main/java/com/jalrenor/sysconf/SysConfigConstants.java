// Stand-in for the maker's sysconf library: the environment variable names the router reads.
package com.jalrenor.sysconf;

public final class SysConfigConstants {

    public static final String ENV_JF_PRODUCT_HOME = "JF_PRODUCT_HOME";
    public static final String ENV_NODE_ID = "JF_SHARED_NODE_ID";

    private SysConfigConstants() {
    }
}
