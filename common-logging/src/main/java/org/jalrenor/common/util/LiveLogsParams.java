/*
 * Inputs for one log read: resume offset, file, block size in KB, and extra regexes to mask.
 */
package org.jalrenor.common.util;

import java.io.File;
import java.util.List;

import lombok.Value;

@Value
public class LiveLogsParams {

    long lastPointer;
    File systemLogFile;
    int readBlockSizeKB;
    List<String> additionalSensitiveRegex;
}
