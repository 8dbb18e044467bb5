/*
 * Masks Authorization header values in log messages from selected HTTP and gRPC client loggers.
 * Each enum constant pairs logger-name prefixes with a string transform. apply checks the logger
 * name against every constant's prefixes and runs the transform of each matching constant on the
 * message. A logger that matches no prefix gets its message back unchanged.
 */
package org.jalrenor.common.logging.logback.encoder;

import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public enum SensitiveDataMaskingRules {
    HTTP_CLIENT_SINGLE_HEADER_LOG_AUTHORIZATION(List.of("org.apache.http.wire",
            "org.apache.http.headers"), maskAuthorizationFromSingleHeaderLog()),
    HTTP_CLIENT_ALL_HEADER_LOG_AUTHORIZATION(List.of("io.grpc.netty.NettyClientHandler"), maskAuthorizationFromAllHeadersLog()),
    ;


    private static final String AUTHORIZATION = "Authorization:";
    private static final String AUTHORIZATION_MASKED = "Authorization: **Hidden**\r\n";

    private static final String AUTHORIZATION_LOWER_CASE = "authorization:";
    /**
     * The greedy match runs to the last comma on the line. "authorization: Bearer t, a: b, c: d"
     * becomes "authorization: **Hidden**, c: d". With no comma after the header, the rest of the
     * line is replaced.
     */
    private static final Pattern AUTHORIZATION_PATTERN = Pattern.compile("authorization:(?:.*(,)|.*)");
    /**
     * $1 puts back the comma captured by the pattern, or nothing when the header ran to the end of
     * the line.
     */
    private static final String AUTHORIZATION_LOWER_CASE_MASKED = "authorization: **Hidden**$1";

    private final Collection<String> loggerNamePrefixes;
    private final UnaryOperator<String> mask;

    /**
     * The match is case-sensitive, and everything from the first "Authorization:" to the end of
     * the message is replaced. For example, ">> Authorization: Bearer x" becomes ">>
     * Authorization: **Hidden**" followed by CRLF.
     */
    @NonNull
    private static UnaryOperator<String> maskAuthorizationFromSingleHeaderLog() {
        return inputString -> {
            int index = inputString.indexOf(AUTHORIZATION);
            if (index == -1) {
                return inputString;
            }
            String fotmatedString = inputString.substring(0, index) + AUTHORIZATION_MASKED;
            log.trace("HTTP_CLIENT_SINGLE_HEADER_LOG_AUTHORIZATION rule applied");
            return fotmatedString;
        };
    }

    @NonNull
    private static UnaryOperator<String> maskAuthorizationFromAllHeadersLog() {
        return inputString -> {
            // The indexOf check skips the regex for messages that have no lowercase header; the
            // regex itself is also case-sensitive.
            int index = inputString.indexOf(AUTHORIZATION_LOWER_CASE);
            if (index == -1) {
                return inputString;
            }
            String fotmatedString = AUTHORIZATION_PATTERN.matcher(inputString).replaceAll(AUTHORIZATION_LOWER_CASE_MASKED);
            log.trace("HTTP_CLIENT_ALL_HEADER_LOG_AUTHORIZATION rule applied");
            return fotmatedString;
        };
    }

    /**
     * Both arguments must be non-null. Matching uses startsWith, so a logger named
     * "org.apache.http.wire.x" also matches the "org.apache.http.wire" prefix.
     */
    public static String apply(@NonNull String loggerName, @NonNull String message) {
        String result = message;
        for (SensitiveDataMaskingRules rule : values()) {
            for (String loggerNamePrefix : rule.loggerNamePrefixes) {
                if (loggerName.startsWith(loggerNamePrefix)) {
                    result = rule.mask.apply(message);
                }
            }
        }
        return result;
    }
}
