/*
 * Stand-in for the JIM identifier name extraction tool, which no package registry serves. It does
 * the work the project calls for: the identifier names of a Java or Groovy file, split into words
 * with intt.
 */
package uk.org.facetus.jim.core;

public class Jim {

	public NameExtractor create() {
		return new NameExtractor();
	}
}
