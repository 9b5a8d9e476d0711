/*
 * Queries the entities of one config id and hands them back either at once or through an
 * Observable that queries again each time the entity's status reports a change. The constructor
 * resolves the ConfigEntity and its provider by id, and withArgs makes a copy that carries one
 * call's arguments. In the wrapped path fetchList registers this object as a listener on the
 * entity. Status changes then arrive through invoke, and fireEvent pushes into the lazily built
 * observable and sets the fired flag. Unsubscribing runs UnregisterAction, which removes the
 * listener again.
 */
package com.heytap.nearx.cloudconfig.service

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.api.QueryConverter
import com.heytap.nearx.cloudconfig.bean.CallParams
import com.heytap.nearx.cloudconfig.bean.ConfigEntity
import com.heytap.nearx.cloudconfig.bean.ConfigStatus
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.observable.OnSubscribe
import com.heytap.nearx.cloudconfig.observable.Subscriber
import com.heytap.nearx.cloudconfig.observable.ThreadPool
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

internal class ConfigObservable<T> : ListFetcher<T>, Subscriber, (Int) -> Unit {
    private val config: CloudConfig
    private val methodParams: CallParams
    private val configEntity: ConfigEntity
    private val entityConverter: EntityConverter<CoreEntity, T>
    /**
     * Set by the first fireEvent. Once it is true, invoke ignores pending and failed states, but
     * success and states matching the entity's status still fire.
     */
    private val fired = AtomicBoolean(false)

    private val entityProvider: ConfigListener<*>

    /**
     * Built on first access, so the subscribe handler and unregister action are bound to this
     * instance and its own configEntity.
     */
    private val observable by lazy(ObservableFactory())

    /**
     * Stays null unless withArgs set it, in which case every binder is given a null argument.
     */
    private var args: Array<out Any?>? = null

    constructor(
            cloudConfig: CloudConfig,
            methodParams: CallParams,
            entityConverter: EntityConverter<CoreEntity, T>
    ) {
        this.config = cloudConfig
        this.methodParams = methodParams
        this.entityConverter = entityConverter

        // configEntity has to be assigned before the provider lookup, because that lookup needs
        // its type.
        this.configEntity = config.getConfigEntity(methodParams.getId())
        entityProvider = config.getEntityProvider(methodParams.getId(), configEntity.getType())
    }

    /** Each call gets its own observable, so its arguments, listener and fires are its own. */
    fun withArgs(args: Array<out Any?>): ConfigObservable<T> {
        return ConfigObservable(config, methodParams, entityConverter).also { it.args = args }
    }

    override fun <R> fetchList(
            isWrapped: Boolean,
            entityType: Type,
            adapter: (List<T>?) -> R
    ): R {
        if (!isWrapped) {
            return adapter(fetchEntities(entityType))
        }
        // The listener is registered before subscribing, so status changes that happen during
        // subscription still reach invoke.
        configEntity.addListener(this)
        return observable.observeOn(ThreadPool.main())
                .subscribe {
                    // The fire payload is ignored, and each emission runs a fresh query.
                    val collectionItems = fetchEntities(entityType)

                    if (collectionItems == null) {
                        // A null list means there is neither a provider result nor a body. The
                        // subscriber gets null and the observable gets an error carrying the
                        // entity's message.
                        onError(IllegalStateException(configEntity.getErrorMessage()))
                        return@subscribe null
                    }

                    adapter(collectionItems)
                } as R
    }

    override fun onError(e: Throwable) {
        observable.error(e)
    }

    /**
     * Checks run in order: success or a state matching the entity fires even when disabled or
     * already fired. Otherwise nothing happens if the config is disabled or has already fired.
     * Pending fires only while the config is not ready, failed always fires, and other states are
     * only logged.
     */
    override fun invoke(state: Int) {
        config.getLogger().debug("Observable", "do real invoke ...")

        if (ConfigStatus.isSuccess(state) || configEntity.isStatus(state)) {
            fireEvent("fireEvent when success ${state}...")
            return
        }

        if (!config.isEnabled() || fired.get()) {
            config.getLogger().debug("Observable", "on invoke fired useless.. $state")
            return
        }

        when {
            ConfigStatus.isPending(state) && !config.isReady() -> {
                fireEvent("fireEvent when no fired exist ${state}...")
            }

            ConfigStatus.isFailed(state) -> {
                fireEvent("fireEvent when no fired failed ${state}...")
            }

            else -> {
                config.getLogger().debug("Observable", "on invoke miss.. $state")
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun fetchEntities(type: Type): List<T>? {
        var body: Any? = null

        try {
            // builder query
            val query = QueryParams(type)

            val binders = methodParams.getBinders()
            // the argument index advances for every parameter, null binder or not
            var index = 0
            // If args holds fewer entries than there are binders, get throws, and the catch
            // returns null because body is still unset.
            binders?.forEach { binder ->
                // build param from args
                val arg = args?.get(index++)
                binder?.bind(query, arg)
            }

            val q: MutableMap<String, String> = query.getQueries()
            // Queries and headers are rewritten in place so the query object itself carries the
            // converted keys and values; a copy is converted, so a result that is the map itself
            // is not cleared.
            if (!q.isNullOrEmpty() && entityConverter is QueryConverter<*, *>) {
                val converted =
                        (entityConverter as QueryConverter<Map<String, String>, Map<String, String>>).convertMap(q.toMap())
                q.clear()
                q.putAll(converted)
            }

            val h: MutableMap<String, String> = query.getHeaders()
            if (!h.isNullOrEmpty() && entityConverter is QueryConverter<*, *>) {
                val converted =
                        (entityConverter as QueryConverter<Map<String, String>, Map<String, String>>).convertMap(h.toMap())
                h.clear()
                h.putAll(converted)
            }

            // The body is captured before the provider is queried, so a throwing provider still
            // falls back to it.
            body = query.getBody()
            entityProvider.also {
                config.getLogger().info(
                        "TAG: DataProvider",
                        "ConfigID：${methodParams.getId()} " +
                                "ConfigType：${configEntity.getType()} " +
                                "provider：${it.javaClass.name}"
                )
            }.run {
                when (this) {
                    is EntityStore -> {
                        // Each row goes through entityConverter, and a null conversion throws into
                        // the catch. With zero rows the body is used instead, e.g. no rows and
                        // body "x" give ["x"].
                        return query(query).toList().map {
                            entityConverter.convert(it as CoreEntity)!!
                        }.takeIf { it.isNotEmpty() } ?: toList(query.getBody())
                    }

                    is ManifestStore -> {
                        return toList(loadManifests(query))
                    }

                    is FileStore -> {
                        return toList(query(query))
                    }

                    else -> {
                        // Unknown providers give an empty list rather than null, so wrapped
                        // subscribers get the adapter's result instead of an error.
                        return emptyList()
                    }
                }
            }
        } catch (e: Exception) {
            config.getLogger().info("Query", "query entities failed , reason is $e")
        }
        // Reached only after an exception, since every provider branch returns.
        return toList(body)
    }

    @Suppress("UNCHECKED_CAST")
    private fun toList(body: Any?): List<T>? {
        // A null stays null, which the wrapped path treats as an error. A List is cast unchecked,
        // and any other object becomes a one-element list.
        return when (body) {
            null -> null
            is List<*> -> body as List<T>
            else -> listOf(body) as List<T>
        }
    }

    private fun fireEvent(msg: String) {
        // Emits an empty string, since subscribers re-query rather than read the value.
        observable.fire("")
        fired.set(true)
        config.getLogger().debug("Observable", msg)
    }

    private inner class ObservableFactory : () -> Observable<String> {
        override fun invoke(): Observable<String> {
            return Observable.Subscription.create<String>(
                    SubscribeHandler(),
                    UnregisterAction()
            )
        }

        private inner class SubscribeHandler : OnSubscribe<String> {

            override fun subscribe(subscriber: (String) -> Unit) {
                // Decides from the current status whether to emit straight away. When disabled,
                // only success or failed fires. When enabled, pending or failed fires, and success
                // emits nothing here.
                val status: Int = configEntity.getStatus()

                if (!config.isEnabled()) {
                    if (ConfigStatus.isSuccess(status) || ConfigStatus.isFailed(status)) {
                        fireEvent("fireEvent when subscribe with result $status")
                    } else {
                        config.getLogger().debug(
                                "Observable",
                                "onSubscribe miss.. $status"
                        )
                    }
                } else when {
                    ConfigStatus.isPending(status) -> {
                        fireEvent("fireEvent when subscribe $status")
                    }

                    ConfigStatus.isFailed(status) -> {
                        fireEvent("fireEvent when subscribe $status")
                    }
                }
            }
        }

        private inner class UnregisterAction : () -> Unit {
            override fun invoke() {
                // Undoes the addListener done in fetchList.
                configEntity.removeListener(this@ConfigObservable)
                config.getLogger().debug("Observable", "unregister self...........")
            }
        }
    }
}
