/*
 * Runs an external command through Runtime.exec and packs its exit code, standard output and
 * standard error into a DetectResult. Standard output is read to the end first, then standard
 * error, and only after that is the exit code awaited. Output lines are joined with no separator.
 * A blank command, or any failure before the exit code arrives, leaves the code at -1.
 */
package com.heytap.nearx.http.detector.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ShellExecutor {
    public static final ShellExecutor INSTANCE = new ShellExecutor();

    private ShellExecutor() {
    }

    public static DetectResult execute(String command) {
        return runCommand(command);
    }

    private static DetectResult runCommand(String command) {
        Intrinsics.checkNotNullParameter(command, "command");
        // Whitespace-only input returns code -1 with empty messages and starts no process.
        if (StringsKt.isBlank(command)) {
            return new DetectResult(-1, "", "");
        }
        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        BufferedReader reader = null;
        BufferedReader errorReader = null;
        Process process = null;
        int code = -1;
        String line;
        try {
            try {
                // Runtime.exec(String) splits the command on whitespace without a shell, so pipes,
                // redirection and quoting are not interpreted.
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
                line = reader.readLine();
                if (line != null) {
                    successMsg.append(line);
                    while (true) {
                        line = reader.readLine();
                        if (line == null) {
                            break;
                        } else if (!(StringsKt.contains(line, "ping statistics", false) || StringsKt.contains(line, "rtt min", false))) {
                            successMsg.append(line);
                        }
                    }
                }
                line = errorReader.readLine();
                if (line != null) {
                    // Every error line is kept, joined the same way as the output lines.
                    errorMsg.append(line);
                    while (true) {
                        line = errorReader.readLine();
                        if (line == null) {
                            break;
                        }
                        errorMsg.append(line);
                    }
                }
                // The exit code is awaited after the output is read, so a command that fills the
                // pipe buffer is not blocked.
                code = process.waitFor();
            } catch (Throwable failure) {
                // Any failure still releases the readers and the process below; its cause ends the
                // error text and an interrupt stays set for the caller.
                errorMsg.append(failure);
                if (failure instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
            // A failure while closing goes to the outer catch and is ignored; the collected text
            // is still returned.
            if (reader != null) {
                reader.close();
            }
            if (errorReader != null) {
                errorReader.close();
            }
            if (process != null) {
                process.destroy();
            }
        } catch (IOException ignored) {
        }
        // Output gathered before a failure is returned together with the failure text appended to
        // the error message.
        String success = successMsg.toString();
        Intrinsics.checkNotNullExpressionValue(success, "successMsg.toString()");
        String error = errorMsg.toString();
        Intrinsics.checkNotNullExpressionValue(error, "errorMsg.toString()");
        return new DetectResult(code, success, error);
    }
}
