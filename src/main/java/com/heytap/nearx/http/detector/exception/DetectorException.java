/*
 * IOException subtype that carries only a message, which is checked to be non-null after
 * construction.
 */
package com.heytap.nearx.http.detector.exception;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class DetectorException extends IOException {
    public DetectorException(String msg) {
        super(msg);
        Intrinsics.checkNotNullParameter(msg, "msg");
    }
}
