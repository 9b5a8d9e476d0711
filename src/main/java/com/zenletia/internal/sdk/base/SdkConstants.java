package com.zenletia.internal.sdk.base;

/**
 * Read once, when the class loads. Later changes to the property are not seen.
 */
public class SdkConstants {

    /**
     * The login server's address, from the system property zenletia.api.url (this machine when unset).
     */
    public static final String TIT_API_URL = System.getProperty("zenletia.api.url", "http://127.0.0.1:8080/");
}
