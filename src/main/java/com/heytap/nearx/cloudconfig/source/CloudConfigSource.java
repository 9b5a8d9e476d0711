/*
 * Loads and updates config data for one config source, using a shared ConfigStateManager that
 * tracks each config's state. loadConfigs runs on a worker thread: it registers the default config
 * ids, unpacks and verifies bundled asset configs into storage by type, then reads the stored
 * configs and hands them to the caller. The caller gets a continuation that marks the cache as
 * loaded. Network update checks go through a ConfigsUpdateLogic built on first use. This source is
 * passed to both that logic and the state manager, so their events come back here. startUpdate and
 * failTimedOutConfigs only act on ids already registered through loadConfigs or saveConfigList.
 */
package com.heytap.nearx.cloudconfig.source;

import android.content.Context;

import com.heytap.common.Logger;
import com.heytap.env.TestEnv;
import com.heytap.nearx.cloudconfig.api.CloudConfigCallback;
import com.heytap.nearx.cloudconfig.api.ConfigLoadListener;
import com.heytap.nearx.cloudconfig.api.TaskStateListener;
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem;
import com.heytap.nearx.cloudconfig.bean.ConfigData;
import com.heytap.nearx.cloudconfig.bean.ConfigEntity;
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem;
import com.heytap.nearx.cloudconfig.device.ConfigProvider;
import com.heytap.nearx.cloudconfig.service.ConfigStateManager;
import com.heytap.nearx.cloudconfig.source.local.AssetUnzipLoader;
import com.heytap.nearx.cloudconfig.source.local.DatabaseCopyTask;
import com.heytap.nearx.cloudconfig.source.local.FileCopyTask;
import com.heytap.nearx.cloudconfig.source.local.LocalConfigRecord;
import com.heytap.nearx.cloudconfig.source.local.LocalLoadResult;
import com.heytap.nearx.cloudconfig.source.local.ZipFileCopyTask;
import com.heytap.nearx.cloudconfig.task.ConfigUpdateTask;
import com.heytap.nearx.cloudconfig.util.ThreadPool;
import com.heytap.nearx.net.NetworkClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class CloudConfigSource implements ConfigLoadListener<ConfigData>, ConfigEventHandler {
   public static final CloudConfigSource.Companion Companion = new CloudConfigSource.Companion((byte)0);
   private final CloudConfigCallback callback;
   private final String requestTag;
   private final int sourceId;
   private final String rootDir;
   private final DataSource dataSource;
   private final ConfigProvider settings;
   private final Logger logger;
   /**
    * Read once from the data source at construction and not refreshed anywhere in this class.
    */
   private int localVersion;
   private final ConfigStateManager configCache;
   /**
    * Built on first access, so no network client or remote source is created until an update is
    * requested; the signature key is chosen from the test-environment flag at that moment.
    */
   private final Lazy<ConfigsUpdateLogic> configsLogicLazy;

   private CloudConfigSource(CloudConfigCallback callback, String requestTag, int sourceId, String rootDir, DataSource dataSource, ConfigProvider settings) {
      this.callback = callback;
      this.requestTag = requestTag;
      this.sourceId = sourceId;
      this.rootDir = rootDir;
      this.dataSource = dataSource;
      this.settings = settings;
      this.logger = this.callback.getLogger();
      this.localVersion = this.dataSource.getLocalVersion();
      // The state manager gets this source as its event handler, so its load events call back into
      // onConfigLoaded and onLoadFailure.
      this.configCache = new ConfigStateManager(this, this.dataSource, this.logger);
      this.configsLogicLazy = LazyKt.lazy(() -> {
         NetworkClient networkClient = this.callback.getNetworkClient();
         RemoteDataSource remoteDataSource = new RemoteDataSource(networkClient, this.logger, this.rootDir, this.requestTag, this.settings);
         String signatureKey = this.getSignatureKey();
         return new ConfigsUpdateLogic(this.dataSource, this.logger, this.configCache, networkClient, remoteDataSource, signatureKey, this);
      });
   }

   /**
    * Only delegates to the private constructor; the marker byte is ignored.
    */
   public CloudConfigSource(CloudConfigCallback callback, String requestTag, int sourceId, String rootDir, DataSource dataSource, ConfigProvider settings, byte marker) {
      this(callback, requestTag, sourceId, rootDir, dataSource, settings);
   }

   private void log(Object msg, String module) {
      // mask 12 leaves the last two logger arguments at their defaults
      Logger.log(this.logger, module, String.valueOf(msg), null, null, 12);
   }

   /**
    * The first call runs the lazy initializer; later calls return the same instance.
    */
   private ConfigsUpdateLogic getConfigsLogic() {
      return this.configsLogicLazy.getValue();
   }

   /**
    * Each asset is opened, unzipped and checked against the signature key, then copied into
    * storage by its type. An exception stops the loop but still returns what was copied so far;
    * for example, if the second of three assets throws, only the first is returned. Failed checks
    * are logged and skipped.
    */
   private List<ConfigData> copyAssetConfigs(Context context, List<String> configs) {
      List<ConfigData> copied = new ArrayList<>();
      try {
         for (String assetName : configs) {
            InputStream stream = context.getAssets().open(assetName);
            String signatureKey = this.getSignatureKey();
            // Lets the loader look up or create the state entry for each config id it finds.
            Function1<String, ConfigEntity> trace = configId -> this.traceConfig(configId);
            LocalLoadResult result = new AssetUnzipLoader(this.dataSource, stream, signatureKey, trace).process();
            if (result.isSuccess()) {
               ConfigData data = result.getConfigData();
               // 1: database, 2: plain file, 3: zip file
               switch (data.getType()) {
               case 1:
                  this.log("Local unzip ConfigItem[" + (data != null ? data.getConfigId() : null) + "] and copy to database dir: " + result, "Asset");
                  new DatabaseCopyTask(this.dataSource, result, null).process();
                  break;
               case 2:
                  this.log("Local unzip ConfigItem[" + (data != null ? data.getConfigId() : null) + "] and copy to file dir: " + result, "Asset");
                  new FileCopyTask(this.dataSource, result, null).process();
                  break;
               case 3:
                  this.log("Local unzip ConfigItem[" + (data != null ? data.getConfigId() : null) + "] and copy to ZipFile dir: " + result, "Asset");
                  new ZipFileCopyTask(this.dataSource, result, null).process();
                  break;
               }

               // Added even when its type matched none of the cases above and no copy task ran.
               copied.add(result.getConfigData());
            } else {
               ConfigData data = result.getConfigData();
               this.log("Local ConfigItem[" + (data != null ? data.getConfigId() : null) + "] ," + result + " taskName:LocalSourceCloudTask checkFileFailed", "Asset");
            }
         }
         return copied;
      } catch (Exception ex) {
         this.log("copy default assetConfigs failed: ".concat(String.valueOf(ex)), "Asset");
         String message = ex.getMessage();
         this.callback.reportException(message == null ? "copy default assetConfigs failed: " : message, ex);
      }

      return copied;
   }

   /**
    * On any exception the failure is reported and an empty list is returned, so loadConfigs still
    * reaches its callback.
    */
   private List<ConfigData> fetchCloudConfigs() {
      this.log("checkout local configFile and do merge when duplicated ... processName -> " + this.settings.getProcessName(), "DataSource");
      List<ConfigData> configs;
      try {
         configs = this.dataSource.checkoutConfigs();
      } catch (Exception ex) {
         this.log("checkUpdateRequest failed, reason is ".concat(String.valueOf(ex)), "Request");
         String message = ex.getMessage();
         this.callback.reportException(message == null ? "" : message, ex);
         configs = new ArrayList<>();
      }

      this.log("clean old cloud config and rest is ".concat(String.valueOf(configs)), "DataSource");
      return configs;
   }

   /**
    * Test environments use the key from TestEnv; otherwise the fixed hex constant below is used.
    */
   private String getSignatureKey() {
      if (this.callback.isTestEnv()) {
         return TestEnv.cloudConfigSignatureKey();
      }
      return "3059301306072a8648ce3d020106082a8648ce3d0301070342000458cb8f2f16eb356643b9bc7b7251091dc62d40bebe6daedc0572f93faaeeaa30d0972756dae4e181a450e195e3c41aecdafdcb9bfef9739427edeb5eec8d39da";
   }

   public final ConfigEntity traceConfig(String configId) {
      return this.configCache.getOrCreateTrace(configId);
   }

   @Override
   public final ConfigUpdateTask checkUpdate(UpdateConfigItem configItem) {
      String configCode = configItem.getConfig_code();
      Integer type = configItem.getType();
      int typeValue = type;
      Integer version = configItem.getVersion();
      // Task log messages are routed through this source's logger under the TASK module.
      return ConfigUpdateTask.Companion.create(this.sourceId, configCode, typeValue, version, this.settings.getUpdateCondition(), this.settings.getUpdateExtra(), (TaskStateListener)this.callback, this.configCache, (Function1<String, Unit>)(it -> {
         this.log(it, "TASK");
         return Unit.INSTANCE;
      }));
   }

   /**
    * Marks every registered config as failed at the check step with code 0, whatever its current
    * state.
    */
   public final void failTimedOutConfigs() {
      for (String id : this.configCache.getAllConfigIds()) {
         this.configCache.onConfigLoadFailed(0, id, ConfigUpdateTask.STEP_CHECK, new IllegalStateException("request configs failed [timeInterval or network Useless] when checking update.."));
      }
   }

   /**
    * Only fetches a config that has no stored version (zero or less) and is not in the local
    * record; the check runs on the thread pool as a single item with version 0.
    */
   public final void requestUpdate(Context context, String configId) {
      if (DataSource.getConfigVersion(this.dataSource, configId) <= 0) {
         if (!LocalConfigRecord.Companion.getInstance().contains(configId)) {
            ThreadPool.Companion.execute(() -> this.getConfigsLogic().checkUpdate(context, CollectionsKt.listOf(new CheckUpdateConfigItem[]{new CheckUpdateConfigItem(configId, 0, null, 4, null)})));
         }
      }
   }

   @Override
   public final void reportEvent(Context context, String categoryId, String eventId, Map<String, String> map) {
      this.callback.reportEvent(context, categoryId, eventId, map);
   }

   /**
    * The order matters: ids are registered before assets are copied, so copied configs find their
    * entries. Stored configs are read only after the copy, so they include the assets.
    * onCacheLoaded runs only when the caller invokes the continuation it receives.
    */
   public final void loadConfigs(Context context, List<String> localConfigs, List<String> defaultConfigs, Function2<? super List<ConfigData>, ? super Function0<Unit>, Unit> callback) {
      ThreadPool.Companion.execute(() -> {
         this.configCache.onConfigBuild(defaultConfigs);
         List<ConfigData> assetConfigs = this.copyAssetConfigs(context, localConfigs);
         this.configCache.onAssetCopied(assetConfigs);
         List<ConfigData> cloudConfigs = this.fetchCloudConfigs();
         callback.invoke(cloudConfigs, (Function0<Unit>)(() -> {
            this.configCache.onCacheLoaded(cloudConfigs);
            return Unit.INSTANCE;
         }));
      });
   }

   @Override
   public final void onConfigLoaded(ConfigData result) {
      // Forwards only the id, so the update logic can act on the config that has finished loading.
      this.getConfigsLogic().onConfigLoaded(result.getConfigId());
   }

   /**
    * The callback takes the sub-version before the config id, so the arguments are swapped when
    * forwarding.
    */
   public final void reportStatus(String configId, int subVersion, int status) {
      this.callback.reportStatus(subVersion, configId, status);
   }

   @Override
   public final void reportError(String msg, Throwable throwable) {
      this.callback.reportException(msg, throwable);
   }

   @Override
   public final void onLoadFailure(Throwable t) {
      this.log("on config Data loaded failure: ".concat(String.valueOf(t)), "DataSourceManager");
   }

   /**
    * Registers config ids the same way as the first step of loadConfigs, without copying or
    * reading anything.
    */
   public final void saveConfigList(List<String> configList) {
      this.configCache.onConfigBuild(configList);
   }

   /**
    * Requests only ids that are both asked for and registered. For example, keys [a, b] with
    * registered [b, c] request [b] and return true. If nothing overlaps, no request is made and
    * false is returned.
    */
   public final boolean startUpdate(Context context, List<String> keyList) {
      List<String> keys = CollectionsKt.toList(CollectionsKt.intersect(keyList, this.configCache.getAllConfigIds()));
      if (keys.isEmpty()) {
         return false;
      }
      this.log("start request update configs ".concat(String.valueOf(keys)), "Request(" + this.requestTag + ")");
      List<String> updateKeys = CollectionsKt.toList(keys);
      this.getConfigsLogic().requestUpdate(context, updateKeys);
      return true;
   }

   /**
    * Holds no members; the marker constructor only calls the private one.
    */
   public static final class Companion {
      private Companion() {
      }

      public Companion(byte marker) {
         this();
      }
   }
}
