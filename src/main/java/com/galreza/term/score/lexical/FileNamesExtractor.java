/*
 * Pulls candidate class names out of bug report text, from stack-trace frames in the description
 * and from fixed word positions in the summary. It lowercases them so they compare with class
 * names stripped of their package. The positions and the excluded third-party package come from
 * per-project configuration, loaded by setProjectRunParams. That call must come before either
 * fetch method, because the frame pattern and the indices are unset until then. The bean keeps
 * this loaded state between calls and reloads it only when the project name or version changes.
 */
package com.galreza.term.score.lexical;

import com.galreza.configuration.GalreZaConfig;
import com.galreza.configuration.GalreZaPropertyKey;
import com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileNamesExtractor {

	private final Logger log = LoggerFactory.getLogger(getClass().getName());

	@Autowired
	private GalreZaConfig galreZaConfig;
	private Map<GalreZaPropertyKey, String> projectRunParams;

	private int firstKeyWordIndex;
	private int secondKeyWordIndex;
	private int beforeLastKeyWordIndex;
	private int lastKeyWordIndex;
	private String excludedThirdPartyPackageName;
	/**
	 * A capitalised identifier; within a matched frame the first such token is the class, since
	 * the frame pattern allows only lowercase package parts before it.
	 */
	private String searchPatternClassName = "([A-Z]{1}[a-zA-Z0-9_0-9]*)";
	private Pattern stackTracePattern;
	private Pattern stackTraceClassNamePattern = Pattern.compile(searchPatternClassName);

	private void initProperties() {
		excludedThirdPartyPackageName = galreZaConfig.getProperty(projectRunParams,
				GalreZaPropertyKey.THIRD_PARTY_PACKAGES_TO_EXCLUDE);
		// Built once the exclusion is known: frames of java., sun. and of the excluded second
		// package part are skipped.
		String searchPattern = " at (?!java\\.|sun\\.)([a-z]*)\\.(?!" + excludedThirdPartyPackageName + "\\.)"
				+ "([a-z]+\\.)*" + searchPatternClassName + "(\\$[A-Za-z0-9]*)?" + "\\." + "([A-Za-z0-9\\_]*)" + "\\("
				+ "(([A-Z]{1}[a-zA-Z0-9]*\\.java)\\:[\\ |\\d+]*)?" + "(Unknown Source)?" + "(Native Method)?" + "\\)";
		stackTracePattern = Pattern.compile(searchPattern);
		firstKeyWordIndex = Integer
				.valueOf(galreZaConfig.getProperty(projectRunParams, GalreZaPropertyKey.FIRST_KEYWORD_INDEX));
		secondKeyWordIndex = Integer
				.valueOf(galreZaConfig.getProperty(projectRunParams, GalreZaPropertyKey.SECOND_KEYWORD_INDEX));
		beforeLastKeyWordIndex = Integer
				.valueOf(galreZaConfig.getProperty(projectRunParams, GalreZaPropertyKey.PENULTIMATE_KEYWORD_INDEX));
		lastKeyWordIndex = Integer
				.valueOf(galreZaConfig.getProperty(projectRunParams, GalreZaPropertyKey.LAST_KEYWORD_INDEX));
	}

	/**
	 * Returns lowercased class names in the order their frames appear, each only once, so index 0
	 * is the first matching frame; e.g. " at org.foo.Parser$Inner.parse(Parser.java:12)" yields
	 * "parser".
	 */
	public List<String> fetchClassesFromStackTrace(String crDescription) {
		List<String> stackTraceClasses = new ArrayList<String>();
		String stackTraceClass = "";
		Matcher matcher = stackTracePattern.matcher(crDescription);
		while (matcher.find()) {
			Matcher classMatcher = stackTraceClassNamePattern.matcher(matcher.group());
			classMatcher.find();
			stackTraceClass = classMatcher.group().toLowerCase();
			if (!stackTraceClasses.contains(stackTraceClass)) {
				stackTraceClasses.add(stackTraceClass);
			}
		}
		return stackTraceClasses;
	}

	/**
	 * A name containing "-" is returned whole in lower case. Otherwise the first capitalised token
	 * is returned; a name with none makes group() throw, which is logged and rethrown unchecked.
	 */
	public String stripPackageName(String fullClassName) {
		if (fullClassName.contains("-")) {// exclude jar files
			return fullClassName.toLowerCase();
		}
		try {
			Matcher classNameMatcher = stackTraceClassNamePattern.matcher(fullClassName);
			classNameMatcher.find();
			return classNameMatcher.group().toLowerCase();
		} catch (Exception e) {
			log.error("Unable to strip package name from fullClassName: " + fullClassName + " due to error: "
					+ e.getLocalizedMessage());
			throw Throwables.propagate(e);
		}

	}

	/*
	 * picks the class names found at the configured key positions of the summary words
	 */
	public String[] fetchWordsInKeyPositions(String summary) {
		String[] summaryFileNames = new String[] { "", "", "", "" };
		String[] summaryWords = summary.split(" ");
		// The first and second positions count 1-based from the front, the penultimate and last
		// from the end. With indices 1, 2, 2, 1 the summary "NPE in Parser when loading" gives
		// "npe", "in", "when" and "loading".
		summaryFileNames[0] = parseForClassName(summaryWords[firstKeyWordIndex - 1]);
		// A one-word summary reads only the first position, leaving the other slots "".
		if (summaryWords.length == 1) {
			return summaryFileNames;
		}
		summaryFileNames[1] = parseForClassName(summaryWords[secondKeyWordIndex - 1]);
		summaryFileNames[2] = parseForClassName(summaryWords[summaryWords.length - beforeLastKeyWordIndex]);
		summaryFileNames[3] = parseForClassName(summaryWords[summaryWords.length - lastKeyWordIndex]);
		return summaryFileNames;
	}

	/**
	 * A word with no capitalised token comes back unchanged, not lowercased.
	 */
	private String parseForClassName(String wordAtKeyPosition) {
		Matcher matcher = stackTraceClassNamePattern.matcher(wordAtKeyPosition);
		if (matcher.find()) {
			return matcher.group().toLowerCase();
		} else {
			return wordAtKeyPosition;
		}
	}

	public void setGalreZaConfig(GalreZaConfig galreZaConfig) {
		this.galreZaConfig = galreZaConfig;
	}

	/**
	 * Reloads the indices only on first use or when project name or version changes, so reports of
	 * the same project skip the configuration lookups. Synchronized so that concurrent search tasks
	 * wait until the load has finished.
	 */
	public synchronized void setProjectRunParams(Map<GalreZaPropertyKey, String> runParams) {
		if (this.projectRunParams == null || !isForSameProject(runParams)) {
			this.projectRunParams = runParams;
			initProperties();
		}
	}

	private boolean isForSameProject(Map<GalreZaPropertyKey, String> runParams) {
		if (projectRunParams.get(GalreZaPropertyKey.PROJECT_NAME)
				.equals(runParams.get(GalreZaPropertyKey.PROJECT_NAME))
				&& projectRunParams.get(GalreZaPropertyKey.PROJECT_VERSION)
						.equals(runParams.get(GalreZaPropertyKey.PROJECT_VERSION))) {
			return true;
		}
		return false;
	}

}
