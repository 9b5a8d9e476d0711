package com.ixtavio.mobad.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * An ad and the materials that it shows.
 */
public class AdItemData {

    /**
     * Starts empty, so a new item has no null list. The getter returns this list itself.
     */
    public List<MaterialData> materialDataList = new ArrayList<>();

    public List<MaterialData> getMaterialDataList() {
        return materialDataList;
    }
}
