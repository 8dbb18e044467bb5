/*
 * Constants are identified in diffs and merges by getCode, named as typeMethod, so PROD is "prod".
 */
package org.jalrenor.common.model;

import org.jalrenor.common.GenerateDiffFunction;

@GenerateDiffFunction(typeMethod = "getCode")
public enum Mode {
    DEV("dev"), PROD("prod");

    private final String code;

    Mode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
