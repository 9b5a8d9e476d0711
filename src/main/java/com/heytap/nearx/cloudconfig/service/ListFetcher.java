package com.heytap.nearx.cloudconfig.service;

import java.lang.reflect.Type;
import java.util.List;

import kotlin.jvm.functions.Function1;

public interface ListFetcher<T> {
    /**
     * Fetches a list of T and hands it to block, returning whatever block returns.
     */
    public abstract  <R> R fetchList(boolean refresh, Type productVersion, Function1<? super List<? extends T>, ? extends R> block);
}
