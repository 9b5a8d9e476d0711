package com.ixtavio.mobad.model.data;

/**
 * One material (image, video or text) of an ad.
 */
public class MaterialData {

    /**
     * Unset by default, so getName gives null until a value is assigned.
     */
    public String name;

    public String getName() {
        return name;
    }
}
