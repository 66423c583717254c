/*
 * Builds the JPA stack for the com.galreza.domain entities from application.properties: a
 * driver-manager data source, a Hibernate entity manager factory over it, and a JPA transaction
 * manager on that factory for transactional methods.
 */
package com.galreza.configuration;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The database the entities of com.galreza.domain are stored in, set in application.properties.
 */
@Configuration
@PropertySource("classpath:application.properties")
@EnableTransactionManagement
public class PersistenceConfig {

	/**
	 * jdbc.url and jdbc.user have no default, so the context fails to start without them, while a
	 * missing jdbc.password becomes an empty string. DriverManagerDataSource opens a new
	 * connection on each request, with no pool.
	 */
	@Bean
	public DataSource dataSource(@Value("${jdbc.url}") String url, @Value("${jdbc.user}") String user,
			@Value("${jdbc.password:}") String password) {
		return new DriverManagerDataSource(url, user, password);
	}

	@Bean
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource,
			@Value("${hibernate.hbm2ddl.auto}") String hbm2ddlAuto) {
		LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
		factory.setDataSource(dataSource);
		factory.setPackagesToScan("com.galreza.domain");
		factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
		Properties jpaProperties = new Properties();
		// hbm2ddl.auto has no default either; its value decides what Hibernate does to the schema
		// at startup, such as creating, updating or validating the tables.
		jpaProperties.setProperty("hibernate.hbm2ddl.auto", hbm2ddlAuto);
		factory.setJpaProperties(jpaProperties);
		return factory;
	}

	@Bean
	public PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
		return new JpaTransactionManager(entityManagerFactory);
	}
}
