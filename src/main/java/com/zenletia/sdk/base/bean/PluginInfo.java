/*
 * Serializable, cloneable holder of an id, a name, an int version and two timestamps; clone gives
 * a shallow field-by-field copy.
 */
package com.zenletia.sdk.base.bean;

import java.io.Serializable;

public class PluginInfo implements Serializable, Cloneable {

    public static final long serialVersionUID = -5622138196037237120L;

    public long id;
    public String name;
    public int version;
    public long creTime;
    public long modTime;

    @Override
    public PluginInfo clone() {
        try {
            // Object.clone copies every field; the name String is shared, not duplicated.
            return (PluginInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
