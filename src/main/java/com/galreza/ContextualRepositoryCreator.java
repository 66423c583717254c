/*
 * Builds the word repository from a project's source tree as a standalone program. main starts a
 * Spring context that scans com.galreza, takes this configuration bean from it, and asks
 * ProjectConfigUpdater to check and save the project settings. The returned run-parameter map
 * supplies the source root, which is walked recursively for .java and .groovy files. The map and
 * the file list then go to RepositoryCreationService, with setProjectRunParams called before
 * createRepositoryFromSourceFiles.
 */
package com.galreza;

import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.repository.services.RepositoryCreationService;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * This class creates the repository from the specified source code projects. 
 */
@Configuration
@EnableJpaRepositories(value="com.galreza.repository")
public class ContextualRepositoryCreator {
	
	private Logger log = Logger.getLogger(this.getClass().getName());
	
	/**
	 * Filled in by the context; main is static, so it reaches this field through the bean returned
	 * by getBean.
	 */
	@Autowired
	private RepositoryCreationService repositoryCreationService;

	@Autowired
	private ProjectConfigUpdater configUpdater;

	public static void main(String[] args) {
		System.out.println("GalreZa v1.0.0 - Copyright \u00a9 2018 Example Software Ltd. All Rights Reserved.");
		System.out.println("Started ContextualRepositoryCreator - "+  new Date());
		System.out.println("");
		
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
					
		try {
            
			// scan must come before refresh: refresh creates beans only from the classes scan
			// registered, and getBean below would find no bean otherwise.
			ctx.scan("com.galreza");
    		ctx.refresh();
			
    		 ContextualRepositoryCreator repositoryCreator = ctx.getBean(ContextualRepositoryCreator.class);
    		
			// Throws IllegalArgumentException on a blank project.name or project.version before
			// any file is read; it also saves the settings row, so the save has already happened
			// if the path checks below fail.
			Map<GalreZaPropertyKey,String> projectRunParams = repositoryCreator.configUpdater.performLoadAndPersist();
			
			if (StringUtils.isBlank( projectRunParams.get( GalreZaPropertyKey.PATH_TO_PROJECT_SRC))) {
				throw new IllegalArgumentException("Property 'path.to.project' is required.");
			}
	
			Collection<File> files = FileUtils.listFiles(
			  new File(projectRunParams.get(GalreZaPropertyKey.PATH_TO_PROJECT_SRC)), new String[]{"groovy","java"}, true);
			
			if (files.size() == 0) {
				throw new IllegalStateException("No java source code files found to process. Check specified location: " + 
						projectRunParams.get(GalreZaPropertyKey.PATH_TO_PROJECT_SRC));
			}
			
			repositoryCreator.log.info("Extracting words from " + files.size() + " source code files.");
			
			// Set before createRepositoryFromSourceFiles so the parameters are in place when the
			// files are processed.
			repositoryCreator.repositoryCreationService.setProjectRunParams(projectRunParams);
			
			repositoryCreator.repositoryCreationService.createRepositoryFromSourceFiles(files);
		    
		} catch (Exception e ) {
			// Any failure, including the argument checks above, is printed and main returns
			// normally; the finally block still closes the context and prints the end banner.
			e.printStackTrace();
			return;
		} finally {
			ctx.close();
			System.out.println("");
			System.out.println("Finished ContextualRepositoryCreator - "+  new Date());
		}
	}
}
