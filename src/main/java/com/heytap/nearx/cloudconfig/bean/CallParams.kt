package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.annotation.Like
import com.heytap.nearx.cloudconfig.annotation.Query
import java.lang.reflect.Method

/**
 * What a service method reads: its config id and one binder per parameter that puts the
 * argument into the call's QueryParams.
 */
class CallParams(private val configId: String, private val binders: List<ParamBinder>) {

    fun interface ParamBinder {
        fun bind(params: QueryParams, arg: Any?)
    }

    fun getId(): String = configId

    fun getBinders(): List<ParamBinder> = binders

    companion object {
        /**
         * @Query and @Like parameters become exact and LIKE filters; an unannotated parameter is the default value.
         */
        fun of(configId: String, method: Method): CallParams {
            // One binder per parameter, in declaration order, so binders line up index for index
            // with the call's args.
            val binders = method.parameterAnnotations.map { annotations ->
                val query = annotations.filterIsInstance<Query>().firstOrNull()
                val like = annotations.filterIsInstance<Like>().firstOrNull()
                // @Query wins when a parameter has both annotations. With several unannotated
                // parameters, the last one bound becomes the body.
                when {
                    // A null argument adds no filter, rather than matching the text "null".
                    query != null -> ParamBinder { params, arg -> arg?.let { params.exactParams[query.value] = it.toString() } }
                    like != null -> ParamBinder { params, arg -> arg?.let { params.likeParams[like.value] = it.toString() } }
                    else -> ParamBinder { params, arg -> params.setBody(arg) }
                }
            }
            return CallParams(configId, binders)
        }
    }
}
