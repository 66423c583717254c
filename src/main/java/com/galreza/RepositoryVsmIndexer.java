/*
 * Builds vector space model indexes for a project whose repository already exists, taking the
 * project name and version from the command line. main puts both into a run-parameter map and
 * calls prepareVsmIndex for words only and then for words and comments. Each call loads the class
 * word maps through SourceCodeFileDataRepository and passes them to createVsmIndex twice, once
 * with plain and once with stemmed words. Every build reconfigures the one ComponentWordsIndexer
 * bean through its setters, so the builds run one after another and each overwrites the settings
 * of the last.
 */
package com.galreza;

import com.galreza.configuration.GalreZaPropertyKey;
import com.galreza.repository.SourceCodeFileDataRepository;
import com.galreza.term.score.lucene.ComponentWordsIndexer;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * This class creates vector space model indexing for the class names. It assumes that 
 * first the repository from the specified source code projects was already created. 
 */
@Configuration
@EnableJpaRepositories(value="com.galreza.repository")
public class RepositoryVsmIndexer {
	
	private Logger log = Logger.getLogger(this.getClass().getName());
	
	@Autowired
	private ComponentWordsIndexer vsmIndexer;
	
	@Autowired
	SourceCodeFileDataRepository filesDao;

	public static void main(String[] args) {
		// With fewer than two arguments, the usage text is printed and the program exits before
		// any context is created; arguments after the second are ignored.
		if (args != null && args.length >= 2) {
			if (args.length < 2) {
				System.out.println("Please specify both <project_name> and <projectVersion>");
				System.out.println("Usage RepositoryVsmIndexer <project_name> <projectVersion>");
				System.exit(0);
			}
		} else {
			System.out.println("Usage RepositoryVsmIndexer <project_name> <projectVersion>");
			System.exit(0);
		}

		System.out.println("GalreZa v1.0.0 - Copyright \u00a9 2018 Example Software Ltd. All Rights Reserved.");
		System.out.println("Started RepositoryVsmIndexer - "+  new Date());
		System.out.println("");
		
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
					
		try {
            
			ctx.scan("com.galreza");
    		ctx.refresh();
			
    		RepositoryVsmIndexer repositoryVsmIndexer = ctx.getBean(RepositoryVsmIndexer.class);
    		
    		Map<GalreZaPropertyKey, String> projectRunParams = new HashMap<GalreZaPropertyKey, String>();
    		
    		// args[0] and args[1] are used as given; the stored settings row is not looked up
    		// here.
    		projectRunParams.put(GalreZaPropertyKey.PROJECT_NAME, args[0]);
    		projectRunParams.put(GalreZaPropertyKey.PROJECT_VERSION, args[1]);
    		
			// Each mode reloads its words and then builds the two indexes of its kind, so four
			// indexes are built in total. A failure in the first mode stops the second.
			repositoryVsmIndexer.prepareVsmIndex("words only", projectRunParams);
	    	repositoryVsmIndexer.prepareVsmIndex("words and comments", projectRunParams);
		} catch (Exception e ) {
			e.printStackTrace();
			return;
		} finally {
			ctx.close();
			System.out.println("");
			System.out.println("Finished RepositoryVsmIndexer - "+  new Date());
		}
	}
	
	private void prepareVsmIndex(String mode, Map<GalreZaPropertyKey, String> projectRunParams) {
		log.info("Updating vsm index with "+mode+ " for "+ projectRunParams );
	
		Map<String,Map<String,String>> classCompWords = null;

		// The mode is matched by exact string, so any text other than "words and comments" loads
		// words without comments.
		if ("words and comments".equals(mode)) {
			classCompWords = filesDao.loadClassCompWordsFromTextFile(true, projectRunParams);
		} else {
			 classCompWords = filesDao.loadClassCompWordsFromTextFile(false, projectRunParams);		
		}
		 
        // Create Index writer of this mode's kind, plain words
		createVsmIndex( projectRunParams, classCompWords,"words and comments".equals(mode), false);
				
		// Create Index writer of this mode's kind, stemmed words
		createVsmIndex( projectRunParams, classCompWords,"words and comments".equals(mode), true);
	}

	/**
	 * All three setters run before createIndexWriter on each call, so the include-comments,
	 * stemming and word-map settings are always those of this build, not values left from the
	 * previous one on the shared bean.
	 */
	private void createVsmIndex(Map<GalreZaPropertyKey, String> projectRunParams, Map<String, Map<String, String>> classCompWords, boolean isIncludeComments, boolean isUseStemWord) {
		try {
			log.debug("Creating vsm index with isIncludeComments: "+ isIncludeComments+", isUseStemWord: " + isUseStemWord);
			vsmIndexer.setIncludeComments(isIncludeComments); 
			vsmIndexer.setUseStemWord(isUseStemWord);
			vsmIndexer.setClassCompWords(classCompWords);
			vsmIndexer.createIndexWriter(projectRunParams);
			// The list passed is empty; the class words were supplied through setClassCompWords
			// above.
			vsmIndexer.performDataIndexing(new ArrayList<>());
		} catch (Exception e) {
			// The error is logged with project name and version, then rethrown by
			// Throwables.propagate, which wraps checked exceptions in a RuntimeException. It
			// therefore reaches main's catch, and the remaining builds are skipped.
			log.error("Unable to vsm indexing due to error: "+e.getLocalizedMessage() + "\n for project: "+projectRunParams.get(GalreZaPropertyKey.PROJECT_NAME)+
					" version: "+projectRunParams.get(GalreZaPropertyKey.PROJECT_VERSION), e);
			Throwables.propagate(e);
		}
	}
}
