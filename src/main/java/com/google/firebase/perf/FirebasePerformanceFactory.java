/*
 * Builds a FirebasePerformance from seven dependencies, each supplied lazily by its own
 * InstanceFactory. The constructor and create only store the factories, and nothing is fetched
 * until get(). get() calls each factory's get() once, casts each result to the type
 * FirebasePerformance expects, and hands the results to newFirebasePerformance in that
 * constructor's order. Each get() call therefore builds a new FirebasePerformance. Whether the
 * dependencies themselves are shared depends on the factories passed in.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import core.AppHandle;

import factory.InstanceFactory;

import inject.DeferredProvider;

import installations.InstallationsClient;

public final class FirebasePerformanceFactory implements InstanceFactory {
    private final InstanceFactory configResolver;
    private final InstanceFactory firebaseApp;
    private final InstanceFactory installationsProvider;
    private final InstanceFactory remoteConfigManager;
    private final InstanceFactory remoteConfigProvider;
    private final InstanceFactory sessionManager;
    private final InstanceFactory transportProvider;

    /**
     * Argument order matters because all seven parameters share the type InstanceFactory. Swapping
     * remoteConfigProvider and transportProvider compiles and even passes the casts in get(),
     * since both are cast to DeferredProvider, so the mix-up shows only in behaviour. Nothing here
     * rejects null, and a null factory fails with NullPointerException at the first get().
     */
    public FirebasePerformanceFactory(InstanceFactory firebaseApp, InstanceFactory remoteConfigProvider, InstanceFactory installationsProvider, InstanceFactory transportProvider, InstanceFactory remoteConfigManager, InstanceFactory configResolver, InstanceFactory sessionManager) {
        this.firebaseApp = firebaseApp;
        this.remoteConfigProvider = remoteConfigProvider;
        this.installationsProvider = installationsProvider;
        this.transportProvider = transportProvider;
        this.remoteConfigManager = remoteConfigManager;
        this.configResolver = configResolver;
        this.sessionManager = sessionManager;
    }

    public static FirebasePerformanceFactory create(InstanceFactory firebaseApp, InstanceFactory remoteConfigProvider, InstanceFactory installationsProvider, InstanceFactory transportProvider, InstanceFactory remoteConfigManager, InstanceFactory configResolver, InstanceFactory sessionManager) {
        return new FirebasePerformanceFactory(firebaseApp, remoteConfigProvider, installationsProvider, transportProvider, remoteConfigManager, configResolver, sessionManager);
    }

    public static FirebasePerformance newFirebasePerformance(AppHandle firebaseApp, DeferredProvider remoteConfigProvider, InstallationsClient installationsProvider, DeferredProvider transportProvider, RemoteConfigManager remoteConfigManager, com.google.firebase.perf.config.ConfigResolver configResolver, SessionManager sessionManager) {
        return new FirebasePerformance(firebaseApp, remoteConfigProvider, installationsProvider, transportProvider, remoteConfigManager, configResolver, sessionManager);
    }

    @Override
    public FirebasePerformance get() {
        // A factory that returns the wrong type fails here with ClassCastException, at lookup time
        // and not at construction.
        return newFirebasePerformance((AppHandle) this.firebaseApp.get(), (DeferredProvider) this.remoteConfigProvider.get(), (InstallationsClient) this.installationsProvider.get(), (DeferredProvider) this.transportProvider.get(), (RemoteConfigManager) this.remoteConfigManager.get(), (com.google.firebase.perf.config.ConfigResolver) this.configResolver.get(), (SessionManager) this.sessionManager.get());
    }
}
