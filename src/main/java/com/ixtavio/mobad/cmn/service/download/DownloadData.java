/*
 * Describes one download request: its URL, checksum, app and package names, a priority and a retry
 * count, plus the attachments and ad items tied to it. A DownloadDataBuilder's public fields are
 * filled in and build() passes them to the constructor, which starts each list with at most the
 * builder's single attachment or ad item. Later entries arrive through addAttachment, which skips
 * an object already present, and addAdItem, which skips an item whose first material name matches
 * one already held.
 */
package com.ixtavio.mobad.cmn.service.download;

import com.ixtavio.mobad.model.data.AdItemData;

import java.util.ArrayList;
import java.util.List;

public final class DownloadData {
    public final String url;
    public final String md5;
    public final String appName;
    public final String pkgName;
    public final List<DownloadAttachment> attachments;
    public final List<AdItemData> adItems;
    /**
     * Unlike the final fields, priority and retryCount stay writable after construction; the
     * constructor replaces these zero defaults with the builder's values.
     */
    public int priority = 0;
    public int retryCount = 0;

    public DownloadData(final DownloadDataBuilder builder) {
        this.appName = builder.appName;
        this.pkgName = builder.pkgName;
        this.md5 = builder.md5;
        this.url = builder.url;
        this.priority = builder.priority;
        this.retryCount = builder.retryCount;
        // Both lists are always created here, so they are never null even when the builder
        // supplied nothing.
        this.attachments = new ArrayList<>();
        if (null != builder.attachment) {
            this.attachments.add(builder.attachment);
        }
        this.adItems = new ArrayList<>();
        if (null != builder.adItem) {
            this.adItems.add(builder.adItem);
        }
    }

    /**
     * Returns "" without calling getName when the item, its material list or that list's first
     * entry is null, or when the list is empty.
     */
    private static String getFirstMaterialName(AdItemData adItem) {
        return (adItem == null || adItem.getMaterialDataList() == null || adItem.getMaterialDataList().isEmpty()
                || adItem.getMaterialDataList().get(0) == null)
                ? ""
                : adItem.getMaterialDataList().get(0).getName();
    }

    public final void addAttachment(DownloadAttachment attachment) {
        if (attachment == null) {
            return;
        }
        if (attachments.size() > 0) {
            for (DownloadAttachment item : attachments) {
                // Uses reference identity, so a distinct but equal attachment is still added.
                if (null != item && item == attachment) {
                    return;
                }
            }
        }
        attachments.add(attachment);
    }

    public final void addAdItem(AdItemData adItem) {
        if (adItem == null) {
            return;
        }
        // Items are considered duplicates when their first material matches
        if (adItems.size() > 0) {
            // An item with no materials, a null material list, or a null first material maps to
            // "", so all such items count as duplicates of one another and only the first is kept.
            String materialName = getFirstMaterialName(adItem);
            for (AdItemData item : adItems) {
                if (materialName.equals(getFirstMaterialName(item))) {
                    return;
                }
            }
        }
        adItems.add(adItem);
    }

    @Override
    public final String toString() {
        // Only url, md5, appName and pkgName are printed; priority, retryCount and both lists are
        // left out.
        return "DownloadData{"
                + "url='"
                + url
                + '\''
                + ", md5='"
                + md5
                + '\''
                + ", appName='"
                + appName
                + '\''
                + ", pkgName='"
                + pkgName
                + '\''
                + '}';
    }

    public static final class DownloadDataBuilder {
        public String appName;
        public String md5;
        public String pkgName;
        public DownloadAttachment attachment;
        public AdItemData adItem;
        public String url;
        public int priority;
        public int retryCount;

        /**
         * Each call builds a new DownloadData with its own lists, so one builder can produce
         * several objects.
         */
        public final DownloadData build() {
            return new DownloadData(this);
        }
    }
}
