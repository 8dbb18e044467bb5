/*
 * Holds a log file's name, content stream and error message, with Lombok accessors.
 */
package org.jalrenor.common.system.logs;

import java.io.InputStream;

import lombok.Data;

@Data
public class SystemLogFileModel {

    private String errorMessage;
    private InputStream stream;
    private String filename;
}
