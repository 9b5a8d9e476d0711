/*
 * Serializable, cloneable holder of public fields: two ids, three string keys, a string payload
 * and two long timestamps. clone returns a shallow field-by-field copy.
 */
package com.zenletia.sdk.base.bean;

import java.io.Serializable;

public class HttpApiCache implements Serializable, Cloneable {

    public static final long serialVersionUID = 8522822571305465596L;

    public long id;
    public long version;
    public String assetName;
    public String mainKey;
    public String extKey;
    public String data;
    public long creTime;
    public long modTime;

    @Override
    public HttpApiCache clone() {
        try {
            // Object.clone copies each field as is, so the copy shares the same immutable String
            // instances.
            return (HttpApiCache) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch cannot run; rethrowing unchecked lets
            // clone omit a throws clause.
            throw new RuntimeException(e);
        }
    }
}
