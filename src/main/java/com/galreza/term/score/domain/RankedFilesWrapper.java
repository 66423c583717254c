/*
 * Carries the eight result maps of one bug report, each running from issue key to class name to
 * rank and weight. The four plain fields hold the lexical searches and the four vsm fields the
 * vector space searches, each set split by comments and word stems.
 */
package com.galreza.term.score.domain;

import java.util.Map;

/**
 * The rankings of the eight searches: lexical and vector space, each with and without comments
 * and word stems.
 */
public class RankedFilesWrapper {

	/**
	 * Lexical search, without comments and without stems.
	 */
	private Map<String, Map<String, ClassRankAndWeight>> crClassRankCC;
	/**
	 * Lexical search, with stems only.
	 */
	private Map<String, Map<String, ClassRankAndWeight>> crClassRankCCwrdStms;
	/**
	 * Lexical search, with comments only.
	 */
	private Map<String, Map<String, ClassRankAndWeight>> crClassRankCCcomments;
	/**
	 * Lexical search, with comments and stems.
	 */
	private Map<String, Map<String, ClassRankAndWeight>> crClassRankCCcommentsWrdStms;
	/**
	 * Vector space search, without comments and without stems.
	 */
	private Map<String, Map<String, ClassRankAndWeight>> crClassRankCCvsm;
	/**
	 * Vector space search, with stems only.
	 */
	private Map<String, Map<String, ClassRankAndWeight>> crClassRankCCvsmWrdStms;
	/**
	 * Vector space search, with comments only.
	 */
	private Map<String, Map<String, ClassRankAndWeight>> crClassRankCCvsmComments;
	/**
	 * Vector space search, with comments and stems.
	 */
	private Map<String, Map<String, ClassRankAndWeight>> crClassRankCCvsmCommentsWrdStms;

	/**
	 * Getters return the stored map itself and setters keep the given one, so a map changed after
	 * it is set is seen by every reader; fields that are never set stay null.
	 */
	public Map<String, Map<String, ClassRankAndWeight>> getCrClassRankCC() {
		return crClassRankCC;
	}

	public void setCrClassRankCC(Map<String, Map<String, ClassRankAndWeight>> crClassRankCC) {
		this.crClassRankCC = crClassRankCC;
	}

	public Map<String, Map<String, ClassRankAndWeight>> getCrClassRankCCwrdStms() {
		return crClassRankCCwrdStms;
	}

	public void setCrClassRankCCwrdStms(Map<String, Map<String, ClassRankAndWeight>> crClassRankCCwrdStms) {
		this.crClassRankCCwrdStms = crClassRankCCwrdStms;
	}

	public Map<String, Map<String, ClassRankAndWeight>> getCrClassRankCCcomments() {
		return crClassRankCCcomments;
	}

	public void setCrClassRankCCcomments(Map<String, Map<String, ClassRankAndWeight>> crClassRankCCcomments) {
		this.crClassRankCCcomments = crClassRankCCcomments;
	}

	public Map<String, Map<String, ClassRankAndWeight>> getCrClassRankCCcommentsWrdStms() {
		return crClassRankCCcommentsWrdStms;
	}

	public void setCrClassRankCCcommentsWrdStms(Map<String, Map<String, ClassRankAndWeight>> crClassRankCCcommentsWrdStms) {
		this.crClassRankCCcommentsWrdStms = crClassRankCCcommentsWrdStms;
	}

	public Map<String, Map<String, ClassRankAndWeight>> getCrClassRankCCvsm() {
		return crClassRankCCvsm;
	}

	public void setCrClassRankCCvsm(Map<String, Map<String, ClassRankAndWeight>> crClassRankCCvsm) {
		this.crClassRankCCvsm = crClassRankCCvsm;
	}

	public Map<String, Map<String, ClassRankAndWeight>> getCrClassRankCCvsmWrdStms() {
		return crClassRankCCvsmWrdStms;
	}

	public void setCrClassRankCCvsmWrdStms(Map<String, Map<String, ClassRankAndWeight>> crClassRankCCvsmWrdStms) {
		this.crClassRankCCvsmWrdStms = crClassRankCCvsmWrdStms;
	}

	public Map<String, Map<String, ClassRankAndWeight>> getCrClassRankCCvsmComments() {
		return crClassRankCCvsmComments;
	}

	public void setCrClassRankCCvsmComments(Map<String, Map<String, ClassRankAndWeight>> crClassRankCCvsmComments) {
		this.crClassRankCCvsmComments = crClassRankCCvsmComments;
	}

	public Map<String, Map<String, ClassRankAndWeight>> getCrClassRankCCvsmCommentsWrdStms() {
		return crClassRankCCvsmCommentsWrdStms;
	}

	public void setCrClassRankCCvsmCommentsWrdStms(Map<String, Map<String, ClassRankAndWeight>> crClassRankCCvsmCommentsWrdStms) {
		this.crClassRankCCvsmCommentsWrdStms = crClassRankCCvsmCommentsWrdStms;
	}
}
