package com.galreza.term.score.lexical;

import com.galreza.configuration.GalreZaPropertyKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * One search of one bug report: the run parameters and what was found in the report's text.
 */
public class RankScorerUnitOfWork {

	private final ClassScoreAndRankServiceRunParams runParams;
	private String[] summaryFileNames;
	private List<String> stackTraceClasses;

	public RankScorerUnitOfWork(ClassScoreAndRankServiceRunParams runParams) {
		this.runParams = runParams;
	}

	/**
	 * The report's search words, or their stems when stems are used, as the class words are
	 * compared.
	 */
	public Collection<String> getQueryTerms() {
		return isUseStemWord() ? getSearchWordsStems().values() : getSearchWordsStems().keySet();
	}

	public Map<String, String> getSearchWordsStems() {
		return runParams.getBugReport().getSearchWordsStems();
	}

	public Map<String, Map<String, String>> getClassCompWords() {
		return runParams.getClassCompWords();
	}

	public String getIssueKey() {
		return runParams.getBugReport().getIssueKey();
	}

	public Map<GalreZaPropertyKey, String> getProjectRunParams() {
		return runParams.getBugReport().getProjectRunParams();
	}

	public boolean isIncludeComments() {
		return runParams.isIncludeComments();
	}

	public boolean isUseStemWord() {
		return runParams.isUseStemWord();
	}

	public String[] getSummaryFileNames() {
		return summaryFileNames;
	}

	public void setSummaryFileNames(String[] summaryFileNames) {
		this.summaryFileNames = summaryFileNames;
	}

	public List<String> getStackTraceClasses() {
		return stackTraceClasses;
	}

	public void setStackTraceClasses(List<String> stackTraceClasses) {
		this.stackTraceClasses = stackTraceClasses;
	}
}
