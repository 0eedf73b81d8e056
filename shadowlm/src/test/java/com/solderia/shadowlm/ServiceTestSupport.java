package com.solderia.shadowlm;

import com.solderia.shadowlm.rules.RulesService;
import com.solderia.shadowlm.service.ShadowLMService;
import com.solderia.shadowlm.session.flow.SessionRuntimeEngine;
import com.solderia.shadowlm.solderiaServer.SoldeRiaConfigurationUpdater;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The service as its own configuration joins it, behind the license check: the context is built
 * without the licenseChecker bean. One context and one SoldeRia Server stand-in serve every test
 * of the run; tests keep apart by using product, user and vendor names of their own.
 */
public final class ServiceTestSupport {

    private static AnnotationConfigApplicationContext context;
    private static File solderiaDataFile;
    private static int solderiaPort;

    /**
     * The settings a test run uses: an in-memory database of the given name, a free port, and the
     * SoldeRia Server stand-in.
     */
    public static synchronized Properties settings(String database) {
        Properties settings = new Properties();
        settings.setProperty("lmstat.host", "localhost");
        settings.setProperty("port", String.valueOf(freePort()));
        settings.setProperty("database.url", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        settings.setProperty("solderia.server.url", "http://127.0.0.1:" + startSolderiaServer());
        return settings;
    }

    public static synchronized AnnotationConfigApplicationContext context() {
        if (context == null) {
            context = new AnnotationConfigApplicationContext();
            context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("test", settings("jobs")));
            context.register(ShadowLMConfiguration.class);
            context.addBeanFactoryPostProcessor(factory -> ((BeanDefinitionRegistry) factory).removeBeanDefinition("licenseChecker"));
            context.refresh();
            context.getBean(RulesService.class).init();
            context.getBean(SessionRuntimeEngine.class).init();
            context.getBean(SoldeRiaConfigurationUpdater.class).run();
        }
        return context;
    }

    public static <T> T bean(Class<T> type) {
        return context().getBean(type);
    }

    public static ShadowLMService service() {
        return bean(ShadowLMService.class);
    }

    /**
     * Replaces the stand-in's data; it reads its file again on each request. It waits first for
     * the two SoldeRia updaters' scheduled first runs (one second after the context starts): such
     * a run, reading the data before the change, could overwrite what a test's own run loaded.
     */
    public static synchronized void solderiaData(String... lines) {
        ScheduledThreadPoolExecutor executor = bean(ThreadPoolTaskScheduler.class).getScheduledThreadPoolExecutor();
        // Both updaters repeat every 5 and 10 minutes: once run, they wait in the queue for minutes.
        for (int i = 0; i < 250 && executor.getQueue().stream().map(task -> (RunnableScheduledFuture<?>) task)
                .filter(task -> task.isPeriodic() && task.getDelay(TimeUnit.SECONDS) > 120).count() < 2; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        try {
            Files.write(solderiaDataFile.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int startSolderiaServer() {
        if (solderiaDataFile != null) {
            return solderiaPort;
        }
        try {
            solderiaDataFile = File.createTempFile("solderia-server", ".properties");
            solderiaDataFile.deleteOnExit();
            Files.write(solderiaDataFile.toPath(), new byte[0]);
            int port = freePort();
            Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "../stubs/solderia-server/SoldeRiaServerStub.java", String.valueOf(port), solderiaDataFile.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("target/solderia-server-stub.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            for (int i = 0; i < 100; i++) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/email").openConnection();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        solderiaPort = port;
                        return port;
                    }
                } catch (IOException notYet) {
                    Thread.sleep(200);
                }
            }
            throw new IllegalStateException("The SoldeRia Server stand-in did not start");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The lines that the access log (the lm-log logger) writes from now on.
     */
    public static List<String> accessLog() {
        List<String> lines = new CopyOnWriteArrayList<>();
        Logger.getLogger("lm-log").addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                lines.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        return lines;
    }

    public static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
