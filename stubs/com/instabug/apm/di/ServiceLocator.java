// Stand-in for Instabug's APM service locator: one of each APM cache, config and handler, and named single-thread executors.
package com.instabug.apm.di;

import com.instabug.apm.cache.handler.applaunch.AppLaunchCache;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceCache;
import com.instabug.apm.cache.handler.executiontraces.ExecutionTraceStore;
import com.instabug.apm.cache.handler.networklog.NetworkLogCache;
import com.instabug.apm.cache.handler.networklog.NetworkLogStore;
import com.instabug.apm.cache.handler.session.SessionCache;
import com.instabug.apm.cache.handler.session.SessionStatsCache;
import com.instabug.apm.configuration.ApmConfig;
import com.instabug.apm.configuration.ApmConfigManager;
import com.instabug.apm.handler.experiment.ExperimentHandler;
import com.instabug.apm.handler.session.SessionHandler;
import com.instabug.apm.handler.session.SessionHandlerImpl;
import com.instabug.apm.handler.session.SessionListenerRegistry;
import com.instabug.apm.handler.session.SessionListenerRegistryImpl;
import com.instabug.apm.logger.internal.ApmLogger;
import com.instabug.library.internal.utils.stability.handler.exception.ExceptionHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServiceLocator {

    private static final ApmConfig APM_CONFIG = new ApmConfig();
    private static final ApmConfigManager CONFIG_MANAGER = new ApmConfigManager();
    private static final ApmLogger LOGGER = new ApmLogger();
    private static final SessionCache SESSION_CACHE = new SessionCache();
    private static final SessionStatsCache SESSION_STATS = new SessionStatsCache();
    private static final AppLaunchCache APP_LAUNCH_CACHE = new AppLaunchCache();
    private static final ExecutionTraceStore TRACE_STORE = new ExecutionTraceStore();
    private static final ExecutionTraceCache TRACE_CACHE = new ExecutionTraceCache();
    private static final NetworkLogStore NETWORK_LOG_STORE = new NetworkLogStore();
    private static final NetworkLogCache NETWORK_LOG_CACHE = new NetworkLogCache();
    private static final ExperimentHandler EXPERIMENT_HANDLER = new ExperimentHandler();
    private static final SessionListenerRegistry LISTENER_REGISTRY = new SessionListenerRegistryImpl();
    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();
    private static SessionHandler sessionHandler;

    private ServiceLocator() {
    }

    public static ApmConfig getApmConfig() {
        return APM_CONFIG;
    }

    public static ApmConfigManager getApmConfigManager() {
        return CONFIG_MANAGER;
    }

    public static ApmLogger getApmLogger() {
        return LOGGER;
    }

    public static AppLaunchCache getAppLaunchCache() {
        return APP_LAUNCH_CACHE;
    }

    public static SessionStatsCache getSessionStatsCache() {
        return SESSION_STATS;
    }

    public static ExecutionTraceStore getExecutionTraceStore() {
        return TRACE_STORE;
    }

    public static ExecutionTraceCache getExecutionTraceCache() {
        return TRACE_CACHE;
    }

    public static NetworkLogStore getNetworkLogStore() {
        return NETWORK_LOG_STORE;
    }

    public static NetworkLogCache getNetworkLogCache() {
        return NETWORK_LOG_CACHE;
    }

    public static ExperimentHandler getExperimentHandler() {
        return EXPERIMENT_HANDLER;
    }

    public static SessionListenerRegistry getSessionListenerRegistry() {
        return LISTENER_REGISTRY;
    }

    public static synchronized SessionHandler getSessionHandler() {
        if (sessionHandler == null) {
            sessionHandler = new SessionHandlerImpl(APM_CONFIG, CONFIG_MANAGER, SESSION_CACHE, new ExceptionHandler(), LOGGER);
        }
        return sessionHandler;
    }

    public static ExecutorService getSessionExecutor() {
        return getExecutor("apm_session_executor");
    }

    public static ExecutorService getExecutor(String name) {
        return EXECUTORS.computeIfAbsent(name, n -> Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, n);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
