package com.heytap.nearx.http.detector.exception;

import java.io.IOException;

import w.L.t.j;

public final class DetectorException extends IOException {
    /**
     * The message must not be null.
     */
    public DetectorException(String msg) {
        super(msg);
        j.c(msg, "msg");
    }
}
