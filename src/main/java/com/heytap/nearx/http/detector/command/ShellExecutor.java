package com.heytap.nearx.http.detector.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import w.L.t.ab;
import w.L.t.j;
import w.g.ah;

/**
 * Runs a shell command and collects what it prints.
 */
public final class ShellExecutor {
    public static final ShellExecutor INSTANCE = new ShellExecutor();

    private ShellExecutor() {
    }

    public static DetectResult execute(String command) {
        return runCommand(command);
    }

    private static DetectResult runCommand(String command) {
        j.c(command, "command");
        // A blank command returns code -1 and empty texts without starting a process.
        if (ah.N((CharSequence) command)) {
            return new DetectResult(-1, "", "");
        }
        StringBuilder successMsg = new StringBuilder();
        StringBuilder errorMsg = new StringBuilder();
        BufferedReader reader = null;
        BufferedReader errorReader = null;
        Process process = null;
        int code = -1;
        ab.U lineRef;
        String line;
        try {
            try {
                process = Runtime.getRuntime().exec(command);
                // The exit code is awaited before any output is read, so a command that fills the
                // pipe buffer can block here.
                code = process.waitFor();
                reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
                errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
                line = reader.readLine();
                if (line != null) {
                    // The first output line is always kept; only later lines are filtered.
                    successMsg.append(line);
                    lineRef = new ab.U<>();
                    while (true) {
                        lineRef.N = reader.readLine();
                        line = (String) lineRef.N;
                        if (line == null) {
                            break;
                        } else if (!(ah.N((CharSequence) line, (CharSequence) "ping statistics") || ah.N((CharSequence) (String) lineRef.N, (CharSequence) "rtt min"))) {
                            successMsg.append((String) lineRef.N);
                        }
                    }
                }
                line = errorReader.readLine();
                if (line != null) {
                    errorMsg.append(line);
                    lineRef = new ab.U<>();
                    while (true) {
                        lineRef.N = errorReader.readLine();
                        line = (String) lineRef.N;
                        if (line == null) {
                            break;
                        }
                        errorMsg.append((String) lineRef.N);
                    }
                }
            } catch (Throwable ignored) {
                // Any failure still releases the readers and the process below
            }
            // Code stays -1 if exec or waitFor throws; partial output gathered before a failure is
            // still returned.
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
        String success = successMsg.toString();
        j.N((Object) success, "successMsg.toString()");
        String error = errorMsg.toString();
        j.N((Object) error, "errorMsg.toString()");
        return new DetectResult(code, success, error);
    }
}
