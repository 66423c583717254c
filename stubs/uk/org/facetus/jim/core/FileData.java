/*
 * Stand-in for JIM's per-file result (see Jim): the words of a file's identifier names and of its
 * comments, its package and its file name.
 */
package uk.org.facetus.jim.core;

import java.util.Set;

public class FileData {

	private final String packageName;
	private final String fileName;
	private final Set<String> tokenSet;
	private final Set<String> commentSet;

	FileData(String packageName, String fileName, Set<String> tokenSet, Set<String> commentSet) {
		this.packageName = packageName;
		this.fileName = fileName;
		this.tokenSet = tokenSet;
		this.commentSet = commentSet;
	}

	public Set<String> tokenSet() {
		return tokenSet;
	}

	/**
	 * The lower-case words of the file's comments.
	 */
	public Set<String> commentSet() {
		return commentSet;
	}

	public String packageName() {
		return packageName;
	}

	public String fileName() {
		return fileName;
	}
}
