/*
 * Declares a fetch that passes a list of T, chosen by entity type and a wrapped flag, to block and
 * yields an R.
 */
package com.heytap.nearx.cloudconfig.service;

import java.lang.reflect.Type;
import java.util.List;

import kotlin.jvm.functions.Function1;

public interface ListFetcher<T> {
    <R> R fetchList(boolean isWrapped, Type entityType, Function1<? super List<? extends T>, ? extends R> block);
}
