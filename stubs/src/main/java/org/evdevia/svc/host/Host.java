// Stand-in for the service runner host that loads plug-ins such as JettyComponent; not the real runner.
package org.evdevia.svc.host;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Host implements ServiceContext, ConfigurationEngine, ComponentManager, ServiceRegistry {
    private static final Logger log = LoggerFactory.getLogger(Host.class);

    private final List<Component> components = new ArrayList<>();
    private final Map<String, List<Consumer<ConfigWrapper>>> configListeners = new HashMap<>();
    private final Map<String, Object> services = new LinkedHashMap<>();
    private final List<Listener<?>> serviceListeners = new ArrayList<>();
    private ConfigWrapper configuration = new ConfigWrapper(Map.of());

    public static void main(final String[] args) throws Exception {
        final Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]))) {
            properties.load(reader);
        }
        final Map<String, String> values = new HashMap<>();
        properties.stringPropertyNames().forEach(key -> values.put(key, properties.getProperty(key)));

        final Host host = new Host();
        host.configure(values);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        host.start();
    }

    public synchronized void start() throws Exception {
        for (final Component component : ServiceLoader.load(Component.class)) {
            log.info("Starting component [{}]", component.getClass().getName());
            component.start(this);
            components.add(component);
        }
    }

    public synchronized void stop() {
        for (final Component component : components) {
            try {
                log.info("Stopping component [{}]", component.getClass().getName());
                component.stop(this);
            } catch (Exception e) {
                log.error("Error stopping component [{}]", component.getClass().getName(), e);
            }
        }
        components.clear();
    }

    /** New configuration, keys prefixed by their PID, for every listener of each PID. */
    public synchronized void configure(final Map<String, String> values) {
        configuration = new ConfigWrapper(values);
        configListeners.forEach((pid, listeners) -> listeners.forEach(listener -> listener.accept(configurationOf(pid))));
    }

    public synchronized void register(final String key, final Object service) {
        services.put(key, service);
        serviceListeners.forEach(listener -> listener.accept(true, key, service));
    }

    public synchronized void unregister(final String key) {
        final Object service = services.remove(key);
        if (service != null) {
            serviceListeners.forEach(listener -> listener.accept(false, key, service));
        }
    }

    @Override
    public <T> Optional<T> getService(final Class<T> type) {
        return type.isInstance(this) ? Optional.of(type.cast(this)) : Optional.empty();
    }

    @Override
    public synchronized void listen(final String pid, final Consumer<ConfigWrapper> listener) {
        configListeners.computeIfAbsent(pid, k -> new ArrayList<>()).add(listener);
        listener.accept(configurationOf(pid));
    }

    @Override
    public void commit() {
        log.info("Component configuration committed.");
    }

    @Override
    public synchronized <T> AutoCloseable listenAll(final Class<T> type, final BiConsumer<String, T> added, final BiConsumer<String, T> removed) {
        final Listener<T> listener = new Listener<>(type, added, removed);
        services.forEach((key, service) -> listener.accept(true, key, service));
        serviceListeners.add(listener);
        return () -> {
            synchronized (this) {
                serviceListeners.remove(listener);
            }
        };
    }

    private ConfigWrapper configurationOf(final String pid) {
        final ConfigWrapper subTree = configuration.getSubTree(pid);
        return subTree == null ? new ConfigWrapper(Map.of()) : subTree;
    }

    private record Listener<T>(Class<T> type, BiConsumer<String, T> added, BiConsumer<String, T> removed) {
        void accept(final boolean add, final String key, final Object service) {
            if (type.isInstance(service)) {
                (add ? added : removed).accept(key, type.cast(service));
            }
        }
    }
}
