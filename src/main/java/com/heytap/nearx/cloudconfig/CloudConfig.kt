package com.heytap.nearx.cloudconfig

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.annotation.Config
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.api.CloudConfigCallback
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.api.TaskStateListener
import com.heytap.nearx.cloudconfig.bean.CallParams
import com.heytap.nearx.cloudconfig.bean.ConfigEntity
import com.heytap.nearx.cloudconfig.bean.ConfigStatus
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.device.ConfigProvider
import com.heytap.nearx.cloudconfig.service.ApiServiceMethod
import com.heytap.nearx.cloudconfig.service.CoreEntityConverter
import com.heytap.nearx.cloudconfig.service.EntityStore
import com.heytap.nearx.cloudconfig.service.FileService
import com.heytap.nearx.cloudconfig.service.FileStore
import com.heytap.nearx.cloudconfig.service.ManifestStore
import com.heytap.nearx.cloudconfig.service.ReturnTypeAdapter
import com.heytap.nearx.cloudconfig.source.CloudConfigSource
import com.heytap.nearx.cloudconfig.source.DataSource
import com.heytap.nearx.net.NetworkClient
import java.io.File
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap

/**
 * The config library's hub for one product: loads the asset and stored configs at creation, gives
 * service interfaces over them (create) and keeps one provider per config id.
 *
 * @param localConfigs asset config packages copied in at start
 * @param defaultConfigs config ids always traced and updated
 */
class CloudConfig @JvmOverloads constructor(
    val context: Context,
    val productId: String,
    localConfigs: List<String> = emptyList(),
    defaultConfigs: List<String> = emptyList(),
    private val testEnv: Boolean = false,
    private val logger: Logger = Logger()
) : CloudConfigCallback, TaskStateListener {

    /**
     * One client per hub; the config source gets it through getNetworkClient.
     */
    private val networkClient = NetworkClient()
    val fileService = FileService(this, logger)
    /**
     * Keyed by config id, and its keys are the only ids checkUpdate asks the server about.
     */
    private val providers = ConcurrentHashMap<String, ConfigListener<*>>()
    val source: CloudConfigSource

    /**
     * Volatile because the load callback sets it while any thread may read isReady.
     */
    @Volatile
    private var ready = false

    /**
     * Volatile so a setEnabled on one thread is seen by checkUpdate on another.
     */
    @Volatile
    private var enabled = true

    init {
        val dataSource = DataSource(context, productId)
        source = CloudConfigSource(
            this, productId, 0, File(context.cacheDir, "cloudconfig").path, dataSource, ConfigProvider(context), 0
        )
        // ready turns true only after done() returns; if done throws, isReady stays false.
        source.loadConfigs(context, localConfigs, defaultConfigs) { _, done ->
            done()
            ready = true
        }
    }

    /**
     * A service interface annotated with @Config: each method call reads that config.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T {
        // Proxy.newProxyInstance accepts only interfaces, so this check comes first and gives a
        // clearer message.
        require(service.isInterface) { "$service is not an interface" }
        val config = service.getAnnotation(Config::class.java)
            ?: throw IllegalArgumentException("$service has no @Config")
        // Methods declared by Any (equals, hashCode, toString) run on the hub itself, not against
        // a config.
        return Proxy.newProxyInstance(service.classLoader, arrayOf<Class<*>>(service)) { _, method, args ->
            if (method.declaringClass == Any::class.java) {
                method.invoke(this, *(args ?: emptyArray()))
            } else {
                // A config not loaded yet takes its type from the annotation.
                getConfigEntity(config.configId).let { if (it.getType() == 0) it.setProductId(config.type) }
                // A new ApiServiceMethod and CallParams are built on every call. args is null for
                // a method without parameters, hence the empty array.
                ApiServiceMethod.create<Any?, Any?>(this, method, CallParams.of(config.configId, method))
                    .invoke(args ?: arrayOf())
            }
        } as T
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> entityConverter(type: Type, annotations: Array<Annotation>): EntityConverter<CoreEntity, T>? {
        // The cast only changes the static type: Kotlin annotation objects are
        // java.lang.annotation.Annotation at runtime.
        return CoreEntityConverter.getFactory()
            .create(type, annotations as Array<java.lang.annotation.Annotation>, this)
    }

    fun entityAdapter(returnType: Type, annotations: Array<Annotation>): CallAdapter<*, *>? {
        return ReturnTypeAdapter.FACTORY.get(returnType, annotations, this)
    }

    fun getConfigEntity(configId: String): ConfigEntity = source.traceConfig(configId)

    /**
     * The one provider of configId, made for its type (1 database, 2 file, 3 zip), registered with
     * the file service and told of the config's path whenever it is loaded or updated.
     */
    fun getEntityProvider(configId: String, type: Int): ConfigListener<*> {
        // computeIfAbsent builds at most one provider per id, so the trace listener below is added
        // once. An unknown type throws and leaves no entry. A later call with a different type
        // still gets the first provider.
        return providers.computeIfAbsent(configId) {
            val trace = getConfigEntity(configId)
            val provider: ConfigListener<*> = when (type) {
                1 -> EntityStore(context, trace)
                2 -> FileStore(trace)
                3 -> ManifestStore(trace)
                else -> throw IllegalArgumentException("config $configId has unknown type $type")
            }
            fileService.registerProvider(provider)
            // Starts null, so the first successful state always reaches the provider.
            var told: Pair<Int, String>? = null
            trace.addListener { state ->
                // Once per installed version and path: a provider may itself set the state again.
                val change = trace.configVersion() to trace.configPath()
                // Only CACHED (1) or UPDATED (101) get through. For example, version 3 at one path
                // loaded locally and then set to UPDATED again is told only once.
                if (ConfigStatus.isSuccess(state) && change != told) {
                    told = change
                    provider.onConfigChanged(configId, change.first, change.second)
                }
            }
            provider
        }
    }

    /**
     * Skips the told check, so a provider may also hear the same version and path from its trace
     * listener. Ids without a provider are ignored.
     */
    override fun onConfigChanged(configId: String, version: Int, path: String) {
        providers[configId]?.onConfigChanged(configId, version, path)
    }

    override fun getLogger(): Logger = logger

    override fun getNetworkClient(): NetworkClient = networkClient

    override fun isTestEnv(): Boolean = testEnv

    override fun reportException(message: String, throwable: Throwable) {
        Logger.log(logger, "CloudConfig", message, throwable, null, 8)
    }

    override fun reportEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        logger.info("CloudConfig", "event $categoryId/$eventId: $map")
    }

    override fun reportStatus(subVersion: Int, configId: String, status: Int) {
        logger.info("CloudConfig", "config $configId version $subVersion status $status")
    }

    /** True once the asset and stored configs are loaded. */
    fun isReady(): Boolean = ready

    /** Whether update checks run; the host may switch them off. */
    fun isEnabled(): Boolean = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    /**
     * Asks the config server for newer versions of the configs read through this hub; false when
     * disabled or none is traced.
     */
    fun checkUpdate(): Boolean {
        // toList snapshots the ids, so providers added during the check are not sent.
        return enabled && source.startUpdate(context, providers.keys.toList())
    }
}
