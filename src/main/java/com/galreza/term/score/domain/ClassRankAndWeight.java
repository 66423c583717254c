/*
 * Holds one class's score and its position in a ranking, plus optional matched words, with helpers
 * to compare ranks and format both for display.
 */
package com.galreza.term.score.domain;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class ClassRankAndWeight {

	private Float weight;
	private List<String> matchedWords;
	private Integer rank;

	public ClassRankAndWeight() {
		super();
	}

	public ClassRankAndWeight(Float weight) {
		super();
		this.weight = weight;
	}

	public ClassRankAndWeight(Float weight, List<String> matchedWords) {
		super();
		this.weight = weight;
		this.matchedWords = matchedWords;
	}

	public ClassRankAndWeight(Float weight, Integer rank) {
		super();
		this.weight = weight;
		this.rank = rank;
	}

	public Float getWeight() {
		return weight;
	}

	public void setWeight(Float weight) {
		this.weight = weight;
	}

	public List<String> getMatchedWords() {
		return matchedWords;
	}

	public void setMatchedWords(List<String> matchedWords) {
		this.matchedWords = matchedWords;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public String showValuesForGui() {
		// Formats as "rank;weight" with four decimals, e.g. rank 3 and weight 0.12341 give
		// "3;0.1235".
		return (rank.intValue() + ";" + new DecimalFormat("#0.0000").format(precision(4, weight)));
	}

	public static ClassRankAndWeight min(ClassRankAndWeight i, ClassRankAndWeight j) {
		// Returns the entry with the lower rank, and i when the ranks are equal.
		return (i.getRank() > j.getRank() ? j : i);
	}

	public static Float precision(int decimalPlace, Float d) {
		// Passing through Float.toString scales the short decimal form; ROUND_UP rounds away from
		// zero, so 0.12341 becomes 0.1235.
		BigDecimal bd = new BigDecimal(Float.toString(d));
		bd = bd.setScale(decimalPlace, BigDecimal.ROUND_UP);
		return bd.floatValue();
	}

}
