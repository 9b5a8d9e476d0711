/*
 * Serves config files by id to observers: stores report that a config id's file changed, and the
 * latest File per id is cached and emitted to the observable registered for that id. observeFile
 * creates one shared Observable per id on demand, replays the cached file to each new subscriber,
 * and drops the map entry when the observable's second callback runs. registerProvider hooks a
 * listener into FileStore and ManifestStore providers; both listeners handle changes the same way
 * and ignore a file equal to the cached one.
 */
package com.heytap.nearx.cloudconfig.service;

import com.heytap.common.Logger;
import com.heytap.nearx.cloudconfig.CloudConfig;
import com.heytap.nearx.cloudconfig.api.ConfigListener;
import com.heytap.nearx.cloudconfig.api.FileProvider;
import com.heytap.nearx.cloudconfig.observable.Observable;
import com.heytap.nearx.cloudconfig.observable.OnSubscribe;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class FileService implements FileProvider {
    /**
     * Latest file per config id, written only by the provider listeners.
     */
    private final ConcurrentHashMap<String, File> files;
    /**
     * One observable per config id, created lazily by observeFile and removed by the callback
     * passed to create.
     */
    private final ConcurrentHashMap<String, Observable<File>> fileObservers;
    private final CloudConfig cloudconfig;
    private final Logger logger;

    public FileService(CloudConfig cloudconfig, Logger logger) {
        this.cloudconfig = cloudconfig;
        this.logger = logger;
        this.files = new ConcurrentHashMap();
        this.fileObservers = new ConcurrentHashMap();
    }

    /**
     * The files of configId: the current one, if any, on subscribe, then each new one.
     */
    public final Observable<File> observeFile(String configId) {
        Observable<File> observable = fileObservers.get(configId);
        if (observable == null) {
            observable = Observable.Subscription.create(new OnSubscribe<File>() {
                @Override
                public void subscribe(Function1<? super File, Unit> subscriber) {
                    // Each subscriber immediately gets the cached file if there is one; nothing is
                    // sent when the id has no file yet.
                    File file = files.get(configId);
                    if (file != null) {
                        subscriber.invoke(file);
                    }
                }
            }, () -> {
                // Removing the entry makes the next observeFile call for this id build a new
                // observable.
                fileObservers.remove(configId);
                return Unit.INSTANCE;
            });
            // Two concurrent callers may both build one; putIfAbsent keeps the first and the other
            // caller returns that one.
            Observable<File> existing = fileObservers.putIfAbsent(configId, observable);
            if (existing != null) {
                observable = existing;
            }
        }
        return observable;
    }

    public final void registerProvider(ConfigListener<?> provider) {

        // Providers that are neither FileStore nor ManifestStore get no listener.
        if (provider instanceof FileStore) {
            class ObservableListener extends Lambda implements Function2 {
                ObservableListener() {
                    super(2);
                }

                @Override
                public final Object invoke(Object configId, Object file) {

                    String changedId = (String)configId;
                    File changedFile = (File) file;

                    // A file equal to the cached one does nothing; otherwise the cache is updated
                    // before emitting, so subscribers arriving later get the new file.
                    if (!Intrinsics.areEqual(files.get(changedId), changedFile)) {
                        files.put(changedId, changedFile);
                        // Filtering all entries by key yields at most the one observable for
                        // changedId, which is then emitted to.
                        LinkedHashMap<String, Observable<File>> matching = new LinkedHashMap();
                        for (Map.Entry<String, Observable<File>> entry : fileObservers.entrySet()) {
                            if (Intrinsics.areEqual(entry.getKey(), changedId)) {
                                matching.put(entry.getKey(), entry.getValue());
                            }
                        }
                        for (Map.Entry<String, Observable<File>> entry : matching.entrySet()) {
                            entry.getValue().emit(changedFile);
                        }
                        Logger.log(logger, "FileService", "on File configChanged: " + changedId + " -> " + changedFile
                                + " ..", null, null, 12);
                    }

                    return Unit.INSTANCE;
                }
            }

            ((FileStore)provider).setFileListener(new ObservableListener());
        }

        // Same handling as the FileStore listener above, applied to manifest changes.
        if (provider instanceof ManifestStore) {
            class ManifestListener extends Lambda implements Function2 {
                ManifestListener() {
                    super(2);
                }

                @Override
                public final Object invoke(Object configId, Object file) {

                    String changedId = (String)configId;
                    File changedFile = (File) file;

                    if (!Intrinsics.areEqual(files.get(changedId), changedFile)) {
                        files.put(changedId, changedFile);
                        LinkedHashMap<String, Observable<File>> matching = new LinkedHashMap();
                        for (Map.Entry<String, Observable<File>> entry : fileObservers.entrySet()) {
                            if (Intrinsics.areEqual(entry.getKey(), changedId)) {
                                matching.put(entry.getKey(), entry.getValue());
                            }
                        }

                        for (Map.Entry<String, Observable<File>> entry : matching.entrySet()) {
                            entry.getValue().emit(changedFile);
                        }

                        Logger.log(logger, "FileService", "on File configChanged: " + changedId + " -> " + changedFile
                                + " ..", null, null, 12);
                    }

                    return Unit.INSTANCE;
                }
            }

            ((ManifestStore)provider).setFileListener(new ManifestListener());
        }

    }
}
