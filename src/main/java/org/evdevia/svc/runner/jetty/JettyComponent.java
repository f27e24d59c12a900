/*
 * Runs an embedded Jetty HTTP server whose settings come from configuration and whose servlets
 * come from a service registry. Each configuration delivered for PID stops any running server and
 * builds a new one: a thread pool, an error handler, a request log and a connector, then optional
 * static directory contexts placed ahead of one servlet context. After starting the server it
 * blocks for up to one minute until a lifecycle listener reports success or failure. It then
 * subscribes to Servlet services, so each one is mounted at its key path and unmounted when
 * withdrawn. stop tears down both the server and that subscription.
 */
package org.evdevia.svc.runner.jetty;

import jakarta.servlet.Servlet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.evdevia.svc.api.Component;
import org.evdevia.svc.api.ComponentManager;
import org.evdevia.svc.api.ConfigWrapper;
import org.evdevia.svc.api.ConfigurationEngine;
import org.evdevia.svc.api.ServiceContext;
import org.evdevia.svc.api.ServicePriority;
import org.evdevia.svc.api.ServiceRegistry;
import org.eclipse.jetty.ee10.servlet.ErrorHandler;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.ServletMapping;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.Slf4jRequestLogWriter;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.component.LifeCycle;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServicePriority(7)
public class JettyComponent implements Component {
    /**
     * Configuration key whose updates trigger a full rebuild of the server in start.
     */
    public static final String PID = "org.evdevia.svc.runner.jetty";

    private static final Logger log = LoggerFactory.getLogger(JettyComponent.class);
    /**
     * Server built by the most recent successful configuration callback; null before the first one
     * and after stop.
     */
    private Server server;
    /**
     * Handle returned by listenAll; closing it in stop ends delivery of Servlet add and remove
     * events.
     */
    private AutoCloseable servletRegistration;
    /**
     * Maps each registry key, which is also the servlet path, to its holder so the removal
     * callback can find, stop and unmap it; the callbacks touch it only while holding the instance
     * lock.
     */
    private final Map<String, ServletHolder> servlets = new ConcurrentHashMap<>();

    public JettyComponent() {
    }

    @Override
    public void start(ServiceContext svcCtxt) throws Exception {
        ConfigurationEngine configurationEngine = svcCtxt.getService(ConfigurationEngine.class).get();
        ComponentManager componentManager = svcCtxt.getService(ComponentManager.class).get();

        configurationEngine.listen(PID, config -> {
            try {
                // Stopping first means each new configuration replaces the previous server and
                // servlet subscription instead of running beside them.
                stop(svcCtxt);
            } catch (Exception e) {
                log.warn("Error stopping jetty component", e);
            }

            try {
                // Without these keys the server listens on port 8088 with a pool of at most 8
                // threads.
                final int port = config.getInt("port", 8088);
                final int nthreads = config.getInt("nthreads", 8);

                final QueuedThreadPool threadPool = new QueuedThreadPool(nthreads);
                threadPool.setName("svc-runner-jetty");

                final Server jettyServer = new Server(threadPool);

                // Error page details are only shown where enabled in the configuration.
                final ErrorHandler errorHandler = new ErrorHandler();
                errorHandler.setShowMessageInTitle(config.getBoolean("showMessageInTitle", false));
                errorHandler.setShowOrigin(config.getBoolean("showOrigin", false));
                errorHandler.setShowCauses(config.getBoolean("showCauses", false));
                errorHandler.setShowStacks(config.getBoolean("showStacks", false));
                jettyServer.setErrorHandler(errorHandler);

                // Every request is written to SLF4J in extended NCSA format.
                jettyServer.setRequestLog(new CustomRequestLog(new Slf4jRequestLogWriter(), CustomRequestLog.EXTENDED_NCSA_FORMAT));
                final HttpConfiguration httpConfiguration = new HttpConfiguration();
                // The Server response header carrying the Jetty version is left out unless
                // enabled.
                httpConfiguration.setSendServerVersion(config.getBoolean("sendServerVersion", false));

                final HttpConnectionFactory httpConnectionFactory = new HttpConnectionFactory(httpConfiguration);

                final ServerConnector connector = new ServerConnector(jettyServer, new ConnectionFactory[]{httpConnectionFactory});
                connector.setPort(port);
                jettyServer.addConnector(connector);

                final ServletContextHandler servletHandler = new ServletContextHandler();

                // Without a resources subtree the servlet context is the only handler.
                final ConfigWrapper resourceTree = config.getSubTree("resources");
                if (resourceTree == null) {
                    jettyServer.setHandler(servletHandler);
                } else {
                    final Handler.Sequence handlers = new Handler.Sequence();

                    // Each key is a URL context path, and the value under it is parsed into a file
                    // system Path whose files are served under that context path.
                    for (final String path : resourceTree.keySet()) {
                        final Path fileSystemPath = resourceTree.getMandatoryParsed((k) -> Path.of(k), path);
                        // Paths that are missing or are not directories are logged and skipped, so
                        // a bad entry does not stop the server from starting.
                        if (Files.isDirectory(fileSystemPath)) {
                            log.info("Adding static resource [{}] as path [{}].", fileSystemPath, path);
                            final ResourceHandler resourceHandler = new ResourceHandler();
                            resourceHandler.setBaseResource(ResourceFactory.of(resourceHandler).newResource(fileSystemPath));
                            final ContextHandler contextHandler = new ContextHandler(resourceHandler, path);
                            handlers.addHandler(contextHandler);
                        } else {
                            log.warn("Configured resource [{}] for path [{}] is not a directory, skipping it.", fileSystemPath, path);
                        }
                    }

                    // The servlet context goes after the resource contexts, so static paths are
                    // tried first and requests they don't handle fall through to the servlets.
                    handlers.addHandler(servletHandler);
                    jettyServer.setHandler(handlers);
                }

                // The listener sets this flag on success and on failure alike, so it means the
                // start attempt has finished, not that it worked. The listener notifies on the
                // same monitor that the wait below uses.
                final AtomicBoolean started = new AtomicBoolean(false);
                jettyServer.addEventListener(new LifeCycle.Listener() {
                    @Override
                    public void lifeCycleFailure(LifeCycle event, Throwable cause) {
                        log.error("Start of jetty failed:", cause);
                        synchronized(JettyComponent.this) {
                            started.set(true);
                            JettyComponent.this.notifyAll();
                        }
                    }

                    @Override
                    public void lifeCycleStarted(LifeCycle event) {
                        log.info("Start of jetty finished successfully.");
                        synchronized(JettyComponent.this) {
                            started.set(true);
                            JettyComponent.this.notifyAll();
                        }
                    }
                });

                jettyServer.start();

                log.info("Waiting for full jetty startup...");
                // Checking the flag under the lock before waiting avoids sleeping the full minute
                // when the listener already fired during start().
                synchronized (this) {
                    if (!started.get()) {
                        this.wait(60 * 1000);
                    }
                }
                log.info("Wait for full jetty startup finished with result [{}].", started.get());
                if (!started.get()) {
                    log.warn("Jetty did not start up witin ohne minute, server might be most likely inoperable.");
                }

                final ServiceRegistry registry = svcCtxt.getService(ServiceRegistry.class).get();
                // Servlets are subscribed only after the server is up; the add callback mounts
                // each servlet at its key path and records its holder.
                servletRegistration = registry.listenAll(Servlet.class, (key, servlet) -> {
                    synchronized (this) {
                        log.info("Adding servlet [{}] for path [{}]", servlet.getServletInfo(), key);
                        final ServletHolder holder = new ServletHolder(servlet);
                        servletHandler.addServlet(holder, key);
                        servlets.put(key, holder);
                    }
                }, (key, servlet) -> {
                    // Removal stops the holder and then rebuilds the mapping array without the
                    // entry for this key.
                    synchronized (this) {
                        final ServletHolder holder = servlets.remove(key);
                        if (holder != null) {
                            try {
                                log.info("Stopping servlet holder for path [{}]", key);
                                holder.stop();

                                final ServletHandler h = servletHandler.getServletHandler();
                                final ServletMapping[] mappings = h.getServletMappings();
                                if (mappings.length > 0) {
                                    // Copy all mappings except the one for the removed path.
                                    final ServletMapping[] newm = new ServletMapping[mappings.length - 1];
                                    int nnew = 0;
                                    for (final ServletMapping m : mappings) {
                                        boolean matches = false;
                                        for (final String p : m.getPathSpecs()) {
                                            matches |= Objects.equals(p, key);
                                        }
                                        if (!matches) {
                                            if (nnew < newm.length) {
                                                newm[nnew] = m;
                                            }
                                            nnew++;
                                        }
                                    }
                                    // The new array is applied only when exactly one mapping had
                                    // the key. For mappings /a, /b, /c and key /b, two mappings
                                    // survive and fill newm. With no match nnew ends at 3, and
                                    // with two matches it ends at 1. In either of those cases the
                                    // old mappings stay in place and a warning is logged.
                                    if (nnew == newm.length) {
                                        if (log.isDebugEnabled()) {
                                            log.debug("New mappings after removal of [{}] are {}", key, Arrays.toString(newm));
                                        }
                                        h.setServletMappings(newm);
                                    } else {
                                        log.warn("Cannot find a mapping for [{}] to remove.", key);
                                    }
                                }
                            } catch (Exception e) {
                                log.error("Error stopping servlet holder for path [{}]", key, e);
                            }
                        }
                    }
                });

                // The field is set and the manager committed only after the whole setup has
                // succeeded; any error is rethrown from the listener as a RuntimeException.
                server = jettyServer;
                componentManager.commit();
            } catch (Throwable e) {
                throw new RuntimeException("Error setting up Jetty Server: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public void stop(ServiceContext svcCtxt) throws Exception {
        // Each part is torn down only if present, so with nothing running this does nothing.
        // Errors are logged rather than thrown, so the subscription is still closed when the
        // server fails to stop.
        if (server != null) {
            try {
                server.stop();
            } catch (Throwable e) {
                log.error("Error stopping Jetty Server", e);
            }
            server = null;
        }
        if (servletRegistration != null) {
            try {
                servletRegistration.close();
            } catch (Throwable e) {
                log.error("Error cancelling listener for Servlet instances.", e);
            }
            servletRegistration = null;
            // The holders belonged to the server that was just stopped, so the map is emptied
            // together with the subscription.
            servlets.clear();
        }
    }
}
