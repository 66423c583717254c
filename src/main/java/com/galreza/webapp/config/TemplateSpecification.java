package com.galreza.webapp.config;

import java.util.HashMap;
import java.util.Map;

/**
 * The page to show and the data it shows.
 */
public class TemplateSpecification {

	public String templateName;

	public Map<String, Object> data = new HashMap<>();
}
