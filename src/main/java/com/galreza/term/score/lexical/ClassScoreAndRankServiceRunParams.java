/*
 * Bundles one search's bug report and its comment and stem flags, which are fixed at construction,
 * with the class words to search, which are set afterwards.
 */
package com.galreza.term.score.lexical;

import com.galreza.term.score.domain.BugReport;

import java.util.Map;

/**
 * What one search needs: the bug report, the class words to search and the two search flags.
 */
public class ClassScoreAndRankServiceRunParams {

	private final BugReport bugReport;
	private final boolean isIncludeComments;
	private final boolean isUseStemWord;
	/**
	 * Null until setClassCompWords is called; it maps each class name to its words and their stems
	 * as the repository loads them.
	 */
	private Map<String, Map<String, String>> classCompWords;

	public ClassScoreAndRankServiceRunParams(BugReport bugReport, boolean isIncludeComments, boolean isUseStemWord) {
		this.bugReport = bugReport;
		this.isIncludeComments = isIncludeComments;
		this.isUseStemWord = isUseStemWord;
	}

	public BugReport getBugReport() {
		return bugReport;
	}

	public boolean isIncludeComments() {
		return isIncludeComments;
	}

	public boolean isUseStemWord() {
		return isUseStemWord;
	}

	public Map<String, Map<String, String>> getClassCompWords() {
		return classCompWords;
	}

	public void setClassCompWords(Map<String, Map<String, String>> classCompWords) {
		this.classCompWords = classCompWords;
	}
}
