/*
 * Spring configuration for the service. It scans components and JPA repositories under
 * com.solderia.shadowlm and turns on transactions, scheduling and async with class-based proxies,
 * so beans without interfaces can still be proxied and injected by class. It declares the beans
 * that need settings or a factory call. The persistence beans form a chain: the H2 pool feeds the
 * entity manager factory, which feeds the transaction manager. Placeholders resolve against the
 * environment, so property sources must be added before the refresh.
 */
package com.solderia.shadowlm;

import com.solderia.common.license.LicenseFilesManager;
import com.solderia.common.license.model.ProductNames;
import com.solderia.shadowlm.rules.RulesService;
import com.solderia.shadowlm.service.ShadowLMService;
import com.solderia.shadowlm.solderiaServer.CheckOutDetailService;
import com.solderia.shadowlm.unifiedXml.UnifiedXmlService;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The service's Spring configuration. The settings of solderia-app-manager.properties reach it as
 * a property source of the environment.
 */
@Configuration
@ComponentScan("com.solderia.shadowlm")
@EnableJpaRepositories("com.solderia.shadowlm")
@EnableTransactionManagement(proxyTargetClass = true)
@EnableScheduling
@EnableAsync(proxyTargetClass = true)
public class ShadowLMConfiguration {

    @Bean
    public ShadowLMService shadowLMService() {
        return new ShadowLMService();
    }

    @Bean
    public RulesService rulesService() {
        return new RulesService();
    }

    @Bean
    public CheckOutDetailService checkOutDetailService() {
        return new CheckOutDetailService();
    }

    /**
     * Takes the place of the scanned definition, whose constructor needs the host and port.
     */
    @Bean
    public UnifiedXmlService unifiedXmlService(@Value("${host:${lmstat.host}}") String host, @Value("${port}") int port) {
        // host falls back to lmstat.host when unset. port has no default and must convert to int,
        // so a missing or non-numeric port fails the refresh.
        return new UnifiedXmlService(host, port);
    }

    @Bean
    public LicenseFilesManager licenseFilesManager() {
        // No init or destroy method is declared, so the context neither starts nor stops the
        // manager; its owner must call start and stop.
        return LicenseFilesManager.getInstance(ProductNames.LM_APP_MANAGER.name());
    }

    /**
     * Runs the scheduled jobs, the asynchronous calls and the release flows.
     */
    @Bean(destroyMethod = "shutdown")
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // All scheduled jobs and async calls share these four threads, so a long-running task can
        // delay others; shutdown on context close stops the pool.
        scheduler.setPoolSize(4);
        scheduler.setThreadNamePrefix("shadowlm-");
        return scheduler;
    }

    @Bean(destroyMethod = "dispose")
    public JdbcConnectionPool dataSource(@Value("${database.url}") String url) {
        return JdbcConnectionPool.create(url, "sa", "");
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        // Receives the JdbcConnectionPool bean, which implements DataSource.
        factory.setDataSource(dataSource);
        factory.setPackagesToScan("com.solderia.shadowlm");
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        Properties jpaProperties = new Properties();
        jpaProperties.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        // update makes Hibernate create missing tables and columns for the scanned entities at
        // startup without dropping existing ones.
        jpaProperties.setProperty("hibernate.hbm2ddl.auto", "update");
        // Every table and column name is quoted, so entity field names that collide with SQL
        // keywords stay usable, and the names become case-sensitive.
        jpaProperties.setProperty("hibernate.globally_quoted_identifiers", "true");
        factory.setJpaProperties(jpaProperties);
        return factory;
    }

    @Bean
    public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }
}
