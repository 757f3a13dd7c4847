/*
 * Dependency-injection provider that builds a PerfMonitor from seven injected providers. create
 * wraps the providers in a factory. Each get call takes a value from every provider and passes
 * them to newInstance, which calls the PerfMonitor constructor. The parameter order of create, the
 * constructor and newInstance is clock, remote config, transport, gauge, config manager, perf
 * config, session manager. Keep that order in step with PerfMonitor's constructor when wiring.
 */
package app.perf;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import clock.Clock;
import component.ComponentProvider;
import gauge.Gauge;
import inject.Provider;
import transport.Transport;

public final class PerfServiceFactory implements Provider<PerfMonitor> {
    private final Provider<Clock> clockProvider;
    private final Provider<ComponentProvider<com.google.firebase.remoteconfig.c_2>> remoteConfigProvider;
    private final Provider<SessionManager> sessionManagerProvider;
    private final Provider<ComponentProvider<Gauge>> gaugeProvider;
    private final Provider<Transport> transportProvider;
    private final Provider<RemoteConfigManager> remoteConfigManagerProvider;
    private final Provider<com.google.firebase.perf.config.a_2> perfConfigProvider;

    public PerfServiceFactory(Provider<Clock> clockProvider, Provider<ComponentProvider<com.google.firebase.remoteconfig.c_2>> remoteConfigProvider,
                              Provider<Transport> transportProvider, Provider<ComponentProvider<Gauge>> gaugeProvider,
                              Provider<RemoteConfigManager> remoteConfigManagerProvider, Provider<com.google.firebase.perf.config.a_2> perfConfigProvider,
                              Provider<SessionManager> sessionManagerProvider){
        this.clockProvider = clockProvider;
        this.remoteConfigProvider = remoteConfigProvider;
        this.transportProvider = transportProvider;
        this.gaugeProvider = gaugeProvider;
        this.remoteConfigManagerProvider = remoteConfigManagerProvider;
        this.perfConfigProvider = perfConfigProvider;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    /**
     * Static entry point equivalent to the constructor, taking its arguments in the same order.
     */
    public static PerfServiceFactory create(Provider<Clock> clockProvider, Provider<ComponentProvider<com.google.firebase.remoteconfig.c_2>> remoteConfigProvider,
                                       Provider<Transport> transportProvider, Provider<ComponentProvider<Gauge>> gaugeProvider,
                                       Provider<RemoteConfigManager> remoteConfigManagerProvider, Provider<com.google.firebase.perf.config.a_2> perfConfigProvider,
                                       Provider<SessionManager> sessionManagerProvider){
        return new PerfServiceFactory(clockProvider, remoteConfigProvider, transportProvider, gaugeProvider, remoteConfigManagerProvider,
                perfConfigProvider, sessionManagerProvider);
    }

    /**
     * Builds a monitor directly from resolved dependencies; get uses it, and callers that already
     * hold the values can skip the providers.
     */
    public static PerfMonitor newInstance(Clock clock, ComponentProvider<com.google.firebase.remoteconfig.c_2> remoteConfig, Transport transport,
                                          ComponentProvider<Gauge> gauge, RemoteConfigManager remoteConfigManager, com.google.firebase.perf.config.a_2 perfConfig, SessionManager sessionManager){
        return new PerfMonitor(clock, remoteConfig, transport, gauge, remoteConfigManager, perfConfig, sessionManager);
    }

    @Override
    public PerfMonitor get() {
        return newInstance(clockProvider.get(), remoteConfigProvider.get(), transportProvider.get(), gaugeProvider.get(),
                remoteConfigManagerProvider.get(), perfConfigProvider.get(), sessionManagerProvider.get());
    }
}
