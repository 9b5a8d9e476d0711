package com.heytap.nearx.cloudconfig.source;

import android.content.Context;

import com.heytap.nearx.cloudconfig.bean.ConfigEntity;
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem;
import com.heytap.nearx.cloudconfig.task.ConfigUpdateTask;

import java.util.Map;

/**
 * The source's side of an update run: a task for each newer version found, and reports.
 */
public interface ConfigEventHandler {
    ConfigUpdateTask checkUpdate(UpdateConfigItem configItem);

    void reportEvent(Context context, String categoryId, String eventId, Map<String, String> map);

    void reportError(String msg, Throwable throwable);

    /**
     * Callers use the result without a null check, so it must return an entity for every id asked.
     */
    ConfigEntity traceConfig(String configId);
}
