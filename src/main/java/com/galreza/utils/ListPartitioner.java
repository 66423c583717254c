package com.galreza.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a list into consecutive lists of the given size; the last one may be shorter.
 */
public class ListPartitioner {

	public static <T> List<List<T>> partition(List<T> list, int size) {
		List<List<T>> partitions = new ArrayList<>();
		for (int from = 0; from < list.size(); from += size) {
			partitions.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
		}
		return partitions;
	}
}
