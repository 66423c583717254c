package com.galreza.repository;

import com.galreza.configuration.GalreZaPropertyKey;

import java.util.Map;

/**
 * The stored class words of a project version: class name to its words mapped to their stems.
 */
public interface SourceCodeFileDataRepository {

	Map<String, Map<String, String>> loadClassCompWordsFromTextFile(boolean withComments, Map<GalreZaPropertyKey, String> runParams);
}
