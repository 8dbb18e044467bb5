/*
 * Holds one log read's text, the file's modification and read times, and the byte offset reached.
 */
package org.jalrenor.common.system.logs;

import java.util.Date;

import lombok.Data;

@Data
public class SystemLogDataModel {

    private Date lastUpdateModified;
    private Date lastUpdateLabel;
    private String logContent;
    private long fileSize;
}
