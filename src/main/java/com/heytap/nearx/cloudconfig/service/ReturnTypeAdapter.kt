/*
 * Turns a service method's declared return type into the result of a fetch. The factory unwraps
 * Observable<X> to X and marks the adapter as wrapped. adapt passes this adapter to a ListFetcher
 * as its list-to-result function. invoke then returns either the whole list, when the response
 * type is List, or the first element.
 */
package com.heytap.nearx.cloudconfig.service

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.api.CallAdapter
import com.heytap.nearx.cloudconfig.observable.Observable
import com.heytap.nearx.cloudconfig.util.getRawType
import com.heytap.nearx.cloudconfig.util.getSingleTypeArgument
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class ReturnTypeAdapter<T, R> : CallAdapter<T, R>, (List<T>?) -> R? {

    private val returnType: Type
    private val isWrapped: Boolean
    private val responseType: Type

    private constructor(returnType: Type, responseType: Type, isWrapped: Boolean) {
        this.returnType = returnType
        this.responseType = responseType
        this.isWrapped = isWrapped
    }

    override fun getResponseType(): Type {
        // For a List response the element type is the type argument, e.g. List<Foo> gives Foo.
        // Observable<List<Foo>> is unwrapped twice, first to List<Foo> and then to Foo.
        return if (responseType != List::class.java) {
            responseType
        } else {
            // A return type that is not parameterized fails this cast.
            var elementType = getSingleTypeArgument(returnType as ParameterizedType)
            if (isWrapped) {
                elementType = getSingleTypeArgument(elementType as ParameterizedType)
            }
            getRawType(elementType)
        }
    }

    override fun adapt(fetcher: ListFetcher<T>): R {
        // The raw response class is what fetchEntities uses to build its query.
        return fetcher.fetchList(isWrapped, responseType, this) as R
    }

    override fun invoke(list: List<T>?): R? {
        if (responseType == List::class.java) {
            // For a List response the list is returned as it is, even when it is null.
            return list as R
        }
        if (list == null) {
            return null
        }
        // An empty list gives null. Otherwise only the first element is returned, e.g. [a, b]
        // gives a.
        return if (list.isEmpty()) {
            null
        } else list[0] as R
    }

    companion object {
        val FACTORY: CallAdapter.Factory = object : CallAdapter.Factory() {
            override fun get(
              returnType: Type,
              annotations: Array<Annotation>,
              cloudConfig: CloudConfig
            ): CallAdapter<*, *>? {
                // The raw class of the return type is used as the response type unless it is
                // Observable, e.g. Observable<Foo> gives Foo with isWrapped set to true. This
                // factory never returns null.
                var responseType = getRawType(returnType)
                var isWrapped = false
                if (responseType == Observable::class.java) {
                    if (returnType !is ParameterizedType) {
                        throw IllegalStateException(
                            "Observable" + " return type must be parameterized as " + "Observable"
                                + "<Foo> or " + "Observable" + "<? extends Foo>"
                        )
                    }
                    responseType = getRawType(getSingleTypeArgument(returnType))
                    isWrapped = true
                }
                // adapter entity , convert list entity to entity
                return ReturnTypeAdapter<Any, Any>(returnType, responseType, isWrapped)
            }
        }

        internal fun getFactory(): CallAdapter.Factory {
            return FACTORY
        }
    }
}
