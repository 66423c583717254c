package com.galreza.webapp;

import com.galreza.configuration.GalreZaConfig;
import com.galreza.search.services.FileSearchAndRankService;
import com.galreza.webapp.config.TemplateSpecification;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the web controllers: the beans they share and the list of projects for the pages.
 */
public abstract class AbstractController {

	@Autowired
	protected GalreZaConfig galreZaConfig;

	@Autowired
	protected FileSearchAndRankService searchAndRankFilesService;

	protected List<String> getProjectVersionList() {
		return galreZaConfig.getProjectVersionsForUI();
	}

	abstract void handleException(TemplateSpecification templateSpecification, Exception e);
}
