package com.heytap.nearx.cloudconfig.util

import java.lang.reflect.GenericArrayType
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

/**
 * The class behind a type: List for List<Foo>, Foo for `? extends Foo`, an array class for Foo[].
 */
fun getRawType(type: Type): Class<*> = when (type) {
    is Class<*> -> type
    is ParameterizedType -> type.rawType as Class<*>
    is GenericArrayType -> java.lang.reflect.Array.newInstance(getRawType(type.genericComponentType), 0).javaClass
    is WildcardType -> getRawType(type.upperBounds[0])
    is TypeVariable<*> -> Any::class.java
    else -> throw IllegalArgumentException("Unexpected type $type of ${type.javaClass.name}")
}

/**
 * The one type argument of a type such as Observable<Foo> or List<? extends Foo>, wildcards resolved to their bound.
 */
fun getSingleTypeArgument(type: ParameterizedType): Type {
    val arguments = type.actualTypeArguments
    // Types with two or more arguments, such as Map<K, V>, fail here.
    require(arguments.size == 1) { "Expected one type argument in $type" }
    val argument = arguments[0]
    // Only the first upper bound is kept. List<? super Foo> therefore gives Object.
    return if (argument is WildcardType) argument.upperBounds[0] else argument
}
