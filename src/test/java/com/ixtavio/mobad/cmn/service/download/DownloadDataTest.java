/*
 * Checks that DownloadDataBuilder copies its fields into the built DownloadData, and that adding
 * attachments and ad items drops nulls and repeats.
 */
package com.ixtavio.mobad.cmn.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ixtavio.mobad.model.data.AdItemData;
import com.ixtavio.mobad.model.data.MaterialData;

import org.junit.Test;

public class DownloadDataTest {

    /**
     * With a name, the item gets one MaterialData of that name; with null, its material list is
     * set to null.
     */
    private static AdItemData ad(String materialName) {
        AdItemData item = new AdItemData();
        if (materialName != null) {
            MaterialData material = new MaterialData();
            material.name = materialName;
            item.materialDataList.add(material);
        } else {
            item.materialDataList = null;
        }
        return item;
    }

    @Test
    public void builderFieldsAndDeduplication() {
        DownloadData.DownloadDataBuilder builder = new DownloadData.DownloadDataBuilder();
        builder.url = "https://example.invalid/app.apk";
        builder.pkgName = "com.example.app";
        builder.priority = 2;
        builder.attachment = new DownloadAttachment();
        builder.adItem = ad("banner");
        DownloadData data = builder.build();
        assertEquals("com.example.app", data.pkgName);
        assertEquals(2, data.priority);

        data.addAttachment(builder.attachment);
        data.addAttachment(new DownloadAttachment());
        data.addAttachment(null);
        // Three adds after build leave two attachments.
        assertEquals(2, data.attachments.size());

        data.addAdItem(ad("banner"));
        data.addAdItem(ad("video"));
        data.addAdItem(ad(null));
        data.addAdItem(ad(null));
        data.addAdItem(new AdItemData());
        // Of the five adds, only two grow the list: the second banner repeats the builder's
        // material name, and just one of the three items without a material name is stored, giving
        // 1 + 2 = 3.
        assertEquals(3, data.adItems.size());
        // build places the builder's own ad item first.
        assertSame(builder.adItem, data.adItems.get(0));
    }
}
