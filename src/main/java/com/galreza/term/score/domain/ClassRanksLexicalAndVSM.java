/*
 * Extends ClassRankAndWeight with a best rank, a list of individual ranks and a class name that is
 * set after construction.
 */
package com.galreza.term.score.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A class's best rank over the eight searches, with the eight ranks kept to break ties.
 */
public class ClassRanksLexicalAndVSM extends ClassRankAndWeight {

	private final Integer rankCCbestOf;
	private final List<Integer> listOfEightRanks;
	private String className;

	public ClassRanksLexicalAndVSM(Integer rankCCbestOf, Integer... eightRanks) {
		this.rankCCbestOf = rankCCbestOf;
		// The varargs are copied into a new list, so sorting never touches the caller's array;
		// nothing checks that eight ranks are given.
		this.listOfEightRanks = new ArrayList<>(Arrays.asList(eightRanks));
	}

	public Integer getRankCCbestOf() {
		return rankCCbestOf;
	}

	public List<Integer> getListOfEightRanks() {
		return listOfEightRanks;
	}

	public void sortListOfEightRanks() {
		// Sorts in place in ascending order, so 5, 1, 3 becomes 1, 3, 5; a null rank makes the
		// sort throw.
		Collections.sort(listOfEightRanks);
	}

	public void setClassName(String className) {
		this.className = className;
	}
}
