package com.zenletia.sdk.login.bean;

/**
 * Error information in the authorization and login process
 */
public class ErrorInfo {

    /**
     * Other reasons
     */
    public static final int CODE_OTHER = 0;
    /**
     * Internet connection failed
     */
    public static final int CODE_NETWORK = 1;
    /**
     * Server return error
     */
    public static final int CODE_SERVER = 2;
    /**
     * The authorization and login service is paused
     */
    public static final int CODE_STOP_SUPPORTED = 3;
    /**
     * Not logged in
     */
    public static final int CODE_NOT_LOGIN = 4;

    /**
     * Expected to be one of the CODE_ constants, where 0 means the cause is not one of the other
     * listed reasons.
     */
    public int code;

    public String msg;

    /**
     * Holds the unparsed response alongside msg, so details dropped from msg can still be
     * inspected.
     */
    public String raw;

    /**
     * Set when the failure came from an exception, such as a network error.
     */
    public Throwable throwable;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

}
