/*
 * Builds the object that turns one call of an interface method into a config result. create first
 * resolves a call adapter from the method's generic return type and annotations. It then looks up
 * an entity converter for the adapter's response type. It wraps that converter, together with the
 * CloudConfig and call params, in a ConfigObservable. Each invoke passes the call arguments to
 * that observable and hands it to the adapter, whose adapt gives the returned value.
 */
package com.heytap.nearx.cloudconfig.service

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.ServiceMethod
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.bean.CallParams
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.util.MethodErrors

import java.lang.reflect.Method
import java.lang.reflect.Type

class ApiServiceMethod<ResultT, ReturnT> private constructor(
    private val entityAdapter: CallAdapter<ResultT, ReturnT>,
    private val configObservable: ConfigObservable<ResultT>
) : ServiceMethod<ReturnT>() {

    /**
     * The arguments go through ConfigObservable.withArgs, and the adapter alone decides the
     * returned value; a null from adapt is returned as it is.
     */
    override fun invoke(args: Array<Any?>): ReturnT? {
        return entityAdapter.adapt(configObservable.withArgs(args))
    }

    companion object Factory {

        private fun <EntityT> createConverter(
            cloudConfig: CloudConfig,
            method: Method,
            type: Type
        ): EntityConverter<CoreEntity, EntityT> {
            val annotations = method.annotations
            return try {
                // The !! turns a null converter into a NullPointerException, which, being a
                // RuntimeException, is caught below and rethrown as a method error naming the
                // type.
                cloudConfig.entityConverter(type, annotations)!!
            } catch (e: RuntimeException) {
                throw MethodErrors.methodError(method, e, "Unable to just converter for %s", type)
            }
        }

        private fun <ResultT, ReturnT> createEntityAdapter(
            cloudConfig: CloudConfig, method: Method
        ): CallAdapter<ResultT, ReturnT> {
            return try {
                // The generic return type is used so that its type arguments reach the lookup; any
                // RuntimeException from the lookup becomes a method error naming that type.
                cloudConfig.entityAdapter(method.genericReturnType, method.annotations) as CallAdapter<ResultT, ReturnT>
            } catch (e: RuntimeException) {
                throw MethodErrors.methodError(
                    method,
                    e,
                    "Unable to just call adapter for %s",
                    method.genericReturnType
                )
            }
        }

        fun <ResultT, ReturnT> create(
            cloudConfig: CloudConfig,
            method: Method,
            params: CallParams
        ): ApiServiceMethod<ResultT, ReturnT> {
            // The adapter has to be resolved first, because its getResponseType() chooses which
            // converter is looked up.
            val entityAdapter = createEntityAdapter<ResultT, ReturnT>(cloudConfig, method)
            // The converter reads CoreEntity input and produces ResultT, the type the adapter
            // consumes.
            val converter = createConverter<ResultT>(cloudConfig, method, entityAdapter.getResponseType())
            return ApiServiceMethod(entityAdapter, ConfigObservable(cloudConfig, params, converter))
        }

    }
}
