package com.ixtavio.mobad.cmn.service.download;

/**
 * An extra file downloaded with an app; DownloadData tells attachments apart by identity.
 */
public final class DownloadAttachment {

    /**
     * There is no equals or hashCode, so two attachments with the same url still count as
     * different.
     */
    public String url;
}
