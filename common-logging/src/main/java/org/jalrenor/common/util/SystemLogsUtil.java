package org.jalrenor.common.util;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.system.logs.SystemLogDataModel;
import org.jalrenor.common.system.logs.SystemLogFileModel;

@ParametersAreNonnullByDefault
@Slf4j
public class SystemLogsUtil {
    public static final boolean DEFAULT_ENABLED = true;
    public static final long DEFAULT_REFRESH_RATE_MILLISECONDS = 10_000;
    public static final int DEFAULT_CONCURRENT_SESSIONS_PER_USER = 10;
    public static final int DEFAULT_READ_BLOCK_SIZE_KB = 300;
    private static final int SIZE_KB = 1024;
    private static final Pattern REFRESH_RATE_PATTERN = Pattern.compile("^([0-9]+)(ns|us|ms|s|m|h)$");
    private static final String ARCHIVED_LOGS_FOLDER_NAME = "archived";
    private static final List<String> SENSITIVE_REGEX_LIST
            = Lists.newArrayList("Basic [a-zA-Z0-9_\\-:\\.=]+",
                                 "Bearer [a-zA-Z0-9_\\-\\.=]+",
                                 "(-*)BEGIN [\\s\\S]{2,} PRIVATE KEY(-*)"
    );
    static final String HIDDEN_DATA = "*****";

    private SystemLogsUtil() {
        // Don't instantiate this class
    }

    /**
     * Filters the log files to include only those that are specified in the `system.yaml` file for downloads.
     * If no specific files are listed, all log files are returned.
     *
     * This method takes the list of service names and log names (with wildcard
     * support) from `system.yaml`. It generates a full list of candidate log file names and filters the log files to
     * include only those that match the specified patterns and names.
     *
     * @param logsWhitelist       the list of all available log files that can be used for download.
     * @param serviceNames        the list of service names from `system.yaml` that determine the prefixes for log files.
     * @param filesFromSystemYaml the list of log file names or patterns from `system.yaml` to include in the download.
     *                            This can include wildcards (e.g., "*") to match multiple logs.
     * @return the filtered list of log files to include in the download package.
     */
    @NonNull
    public static List<String> getLogFilesToInclude(List<String> logsWhitelist,
                                                    List<String> serviceNames,
                                                    List<String> filesFromSystemYaml) {
        // If system.yaml doesn't specify names for log files, all allowed log files are included.
        if (filesFromSystemYaml.isEmpty()) {
            return logsWhitelist;
        }

        return filesFromSystemYaml.stream()
                .map(String::trim)
                // Generate all possible log names for the service names list
                .flatMap(logName -> serviceNames.stream()
                        .map(serviceName -> getLogForService(logName, serviceName)))
                // Remove duplicates
                .distinct()
                // Include only valid logs
                .filter(logName -> serviceNames.stream().anyMatch(serviceName -> isValidLogName(serviceName, logName)))
                .collect(Collectors.toList());
    }

    /**
     * Replaces the wildcard('*') with the given serviceName.
     */
    @NonNull
    private static String getLogForService(String logName, String serviceName) {
        if (logName.startsWith("*")) {
            return logName.replace("*", serviceName);
        } else {
            return logName;
        }
    }

    /**
     * Checks if the given log file name follows the expected format, where the log name should start
     * with the given {@code serviceName} and end with the ".log" extension. This method also ensures
     * that the log file name does not contain any path separators ("/") or relative directory traversal
     * sequences ("..") to preserve security and avoid potential path traversal (LFI) vulnerabilities.
     */
    private static boolean isValidLogName(String serviceName, String logName) {
        return (logName.startsWith(serviceName) && logName.endsWith(".log") &&
                !logName.contains("/") && !logName.contains("..")) || logName.equals("console.log");
    }

    @NonNull
    public static SystemLogDataModel readLogFile(LiveLogsParams liveLogsParams) {
        SystemLogDataModel systemLogDataModel = new SystemLogDataModel();
        File systemLogFile = liveLogsParams.getSystemLogFile();
        long lastPointer = liveLogsParams.getLastPointer();
        if (isReachedEndOfLogFile(systemLogFile, lastPointer)) {
            systemLogDataModel.setLogContent("");
            return setLogInfo(systemLogFile, lastPointer, systemLogDataModel);
        }
        StringBuilder sb = new StringBuilder();
        lastPointer = actualReadFile(lastPointer, sb, systemLogFile, liveLogsParams.getReadBlockSizeKB());
        String logContent = maskSensitiveData(sb.toString(), liveLogsParams.getAdditionalSensitiveRegex());
        systemLogDataModel.setLogContent(logContent);
        return setLogInfo(systemLogFile, lastPointer, systemLogDataModel);
    }

    @NonNull
    public static SystemLogDataModel readLogFile(long lastPointer, @Nullable File systemLogFile) {
        return readLogFile(lastPointer, systemLogFile, Collections.emptyList());
    }

    @NonNull
    public static SystemLogDataModel readLogFile(long lastPointer, @Nullable File systemLogFile,
                                                 List<String> additionalSensitiveRegex) {
        LiveLogsParams liveLogParams = new LiveLogsParams(lastPointer, systemLogFile, DEFAULT_READ_BLOCK_SIZE_KB,
                additionalSensitiveRegex);
        return readLogFile(liveLogParams);
    }

    private static boolean isReachedEndOfLogFile(File systemLogFile, long lastPointer) {
        return systemLogFile == null || !systemLogFile.exists()
                || systemLogFile.length() == lastPointer;
    }

    static String maskSensitiveData(String text, List<String> additionalSensitiveRegex) {
        List<String> sensitiveRegexList = new ArrayList<>(SENSITIVE_REGEX_LIST);
        sensitiveRegexList.addAll(additionalSensitiveRegex);
        for (String regex : sensitiveRegexList) {
            text = text.replaceAll(regex, HIDDEN_DATA);
        }
        return text;
    }

    private static long actualReadFile(long lastPointer, StringBuilder sb, File currentFile, int readBlockSizeKB) {
        long currentLogFileSize = currentFile.length();
        int readBlockSize = readBlockSizeKB * SIZE_KB;
        if (currentLogFileSize - lastPointer < 0) {
            // READ LAST ROTATED LOG FILE IF NEEDED
            File archivedFolder = new File(currentFile.getParentFile().getAbsolutePath(), ARCHIVED_LOGS_FOLDER_NAME);
            File rotatedFile = getLastRotatedLog(currentFile.getName(), archivedFolder);
            lastPointer = readLastRotatedLogIfNeeded(lastPointer, readBlockSize, sb, currentLogFileSize, rotatedFile);
        }
        // READ CURRENT LOG
        lastPointer = readCurrentLog(lastPointer, readBlockSize, sb, currentFile, currentLogFileSize);
        return lastPointer;
    }

    static long readCurrentLog(long lastPointer, int readBlockSize, StringBuilder sb, File currentFile,
                               long currentLogFileSize) {
        long result;
        try (RandomAccessFile currentLogFile = new RandomAccessFile(currentFile, "r")) {
            if ((currentLogFileSize - lastPointer > readBlockSize)) {
                lastPointer = currentLogFile.length() - readBlockSize;
            }
            readLogFileAndWrite(sb, currentLogFile, lastPointer);
            result = currentLogFile.getFilePointer();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    static long readLastRotatedLogIfNeeded(long lastPointer, int readBlockSize, StringBuilder sb,
                                           long currentLogFileSize, @Nullable File rotatedFile) {
        if (rotatedFile != null && (currentLogFileSize < readBlockSize)) {
            try (RandomAccessFile rotatedLogFile = new RandomAccessFile(rotatedFile, "r")) {
                long rotatedLogLastPointer = calcLastRotatedLogPointer(lastPointer, readBlockSize, currentLogFileSize,
                        rotatedLogFile);
                readLogFileAndWrite(sb, rotatedLogFile, rotatedLogLastPointer);
            } catch (IOException e) {
                log.debug("Reading the rotated log file has failed", e);
            }
        }
        return 0L;
    }

    private static long calcLastRotatedLogPointer(long lastPointer, int readBlockSize, long currentLogFileSize,
                                                  RandomAccessFile rotatedLogFile) throws IOException {
        long bytesToReadFromRotatedLog = rotatedLogFile.length() - lastPointer;
        if (bytesToReadFromRotatedLog + currentLogFileSize > readBlockSize) {
            bytesToReadFromRotatedLog = readBlockSize - currentLogFileSize;
        }
        return rotatedLogFile.length() - bytesToReadFromRotatedLog;
    }

    private static void readLogFileAndWrite(StringBuilder sb, RandomAccessFile logFile, long lastPointer)
            throws IOException {
        logFile.seek(lastPointer);
        String line;
        while ((line = logFile.readLine()) != null) {
            String utf8 = new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            sb.append(utf8).append(System.lineSeparator());
        }
    }

    @Nullable
    static File getLastRotatedLog(String logFile, File archivedLogDir) {
        File[] logFiles = archivedLogDir.listFiles();
        if (logFiles != null) {
            String[] pattenParts = logFile.split("\\.");
            List<File> files = Arrays.stream(logFiles)
                    .filter(f -> f.getName().startsWith(pattenParts[0]))
                    .sorted(Comparator.comparing(File::getName))
                    .collect(Collectors.toList());
            if (!files.isEmpty() && files.get(files.size() - 1).getName().endsWith(".log")) {
                return files.get(files.size() - 1);
            }
        }
        return null;
    }

    /**
     * Searches for a log file in the specified {@code logDir} that matches the provided {@code selectedLog} name.
     * The comparison is case-insensitive.
     *
     * @param selectedLog The name of the log file to search for.
     * @param logDir      The directory to search within.
     * @return The {@link File} object if a matching log file is found; otherwise, {@code null}.
     */
    @Nullable
    public static File getSelectedLogIfFound(@NonNull String selectedLog, @NonNull File logDir) {
        File[] logFiles = logDir.listFiles();
        File systemLogFile = null;
        if (logFiles != null) {
            for (File logFile : logFiles) {
                if (logFile.getName().equalsIgnoreCase(selectedLog)) {
                    systemLogFile = logFile;
                    break;
                }
            }
        }
        return systemLogFile;
    }

    @NonNull
    public static SystemLogFileModel getSystemLogFileModel(@NonNull String selectedLog, @NonNull File logDir) {
        SystemLogFileModel systemLogFileModel = new SystemLogFileModel();
        if(StringUtils.isBlank(selectedLog)){
            systemLogFileModel.setErrorMessage("Log file name (id) cannot be empty");
            return systemLogFileModel;
        }
        if(selectedLog.contains("..")){
            systemLogFileModel.setErrorMessage("Log file name (id) cannot contain relative paths");
            return systemLogFileModel;
        }
        File systemLogFile = new File(logDir, selectedLog);
        if(!systemLogFile.exists()){
            systemLogFileModel.setErrorMessage("Log file name (id) not found: " + selectedLog);
            return systemLogFileModel;
        }
        try {
            FileInputStream stream = new FileInputStream(systemLogFile);
            systemLogFileModel.setStream(stream);
            systemLogFileModel.setFilename(selectedLog);
            return systemLogFileModel;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts a refresh rate string (both number and the formulation of the units) to milliseconds.
     * This method returns the parsed refresh rate in milliseconds. If the formulation of the units is not valid or
     * if an error occurs during parsing, the default value of the refresh rate (10 seconds) is returned.
     */
    public static long getRefreshRateInMillis(@NonNull String refreshRateAsString) {
        long refreshRate;
        double result;
        Matcher matcher = REFRESH_RATE_PATTERN.matcher(refreshRateAsString);
        if (!matcher.matches()) {
            return DEFAULT_REFRESH_RATE_MILLISECONDS;
        }
        try {
            refreshRate = Long.parseLong(matcher.group(1));
            switch (matcher.group(2)) {
                case "ns":
                    result = refreshRate * 1e-6;
                    return (long) result;
                case "us":
                    result = refreshRate * 0.001;
                    return (long) result;
                case "ms":
                    return refreshRate;
                case "s":
                    return refreshRate * 1000;
                case "m":
                    return refreshRate * 60 * 1000;
                case "h":
                    return refreshRate * 60 * 60 * 1000;
                default:
                    return DEFAULT_REFRESH_RATE_MILLISECONDS;
            }
        } catch (NumberFormatException e) {
            log.warn("Failed to parse refreshRate due to {}, returning default value.", e.getMessage());
            return DEFAULT_REFRESH_RATE_MILLISECONDS;
        }
    }

    @NonNull
    private static SystemLogDataModel setLogInfo(@Nullable File systemLogFile, @NonNull Long lastPointer,
                                                 @NonNull SystemLogDataModel systemLogDataModel) {
        long currentTimeMillis = System.currentTimeMillis();
        Date lastUpdateModified = new Date(systemLogFile != null ? systemLogFile.lastModified() : currentTimeMillis);
        Date lastUpdateLabel = new Date(currentTimeMillis);
        systemLogDataModel.setLastUpdateModified(lastUpdateModified);
        systemLogDataModel.setLastUpdateLabel(lastUpdateLabel);
        systemLogDataModel.setFileSize(lastPointer);
        return systemLogDataModel;
    }
}
