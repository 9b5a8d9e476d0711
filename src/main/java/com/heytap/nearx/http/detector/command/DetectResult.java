/*
 * Immutable value holding a command's exit code together with its standard output and error text;
 * two results are equal when all three fields match.
 */
package com.heytap.nearx.http.detector.command;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class DetectResult {
    private final int code;

    private final String successMsg;

    private final String errorMsg;

    public DetectResult(int code, String successMsg, String errorMsg) {
        Intrinsics.checkNotNullParameter(successMsg, "successMsg");
        Intrinsics.checkNotNullParameter(errorMsg, "errorMsg");
        this.code = code;
        this.successMsg = successMsg;
        this.errorMsg = errorMsg;
    }

    public final int getCode() {
        return code;
    }

    public final String getSuccessMsg() {
        return successMsg;
    }

    public final String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public final boolean equals(Object obj) {
        // The same reference returns true at once; otherwise the other object must be a
        // DetectResult with an equal code and equal messages.
        if (this != obj) {
            if (obj instanceof DetectResult) {
                DetectResult detectResult = (DetectResult) obj;
                if (code != detectResult.code || !Intrinsics.areEqual(successMsg, detectResult.successMsg) || !Intrinsics.areEqual(errorMsg, detectResult.errorMsg)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash is (code*31 + hash of successMsg)*31 + hash of errorMsg; for code 1 and two
        // empty strings that gives 961.
        int codeHash = code * 31;
        int errorHash = 0;
        int partialHash = (codeHash + (successMsg != null ? successMsg.hashCode() : 0)) * 31;
        if (errorMsg != null) {
            errorHash = errorMsg.hashCode();
        }
        return partialHash + errorHash;
    }

    @Override
    public final String toString() {
        // Colons in both messages become '#', so success text a:b prints as a#b, while the code
        // prints unchanged.
        return "Result(code=" + code + " successMsg=" + StringsKt.replace(successMsg, ":", "#", false) + " errorMsg=" + StringsKt.replace(errorMsg, ":", "#", false) + ')';
    }
}
