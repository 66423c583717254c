/*
 * Stand-in for JIM's name extractor (see Jim). Reads a Java or Groovy file, leaves out comments,
 * string and character literals and keywords, and splits each remaining identifier name with the
 * intt tokeniser into lower-case words.
 */
package uk.org.facetus.jim.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.open.crc.intt.IdentifierNameTokeniser;
import uk.ac.open.crc.intt.IdentifierNameTokeniserFactory;

public class NameExtractor {

	private static final Pattern COMMENT_OR_LITERAL = Pattern.compile(
			"(?s)/\\*(.*?)\\*/|//([^\\n]*)|\"\"\"(?:.*?)\"\"\"|\"(?:\\\\.|[^\"\\\\\\n])*\"|'(?:\\\\.|[^'\\\\\\n])*'");
	private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)");
	private static final Pattern IMPORT_OR_PACKAGE = Pattern.compile("(?m)^\\s*(import|package)\\s[^\\n]*");
	private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");
	private static final Pattern WORD = Pattern.compile("\\p{L}+");
	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(("abstract assert boolean break byte case catch "
			+ "char class const continue default do double else enum extends final finally float for goto if implements "
			+ "import instanceof int interface long native new package private protected public return short static "
			+ "strictfp super switch synchronized this throw throws transient try void volatile while true false null "
			+ "var record yield sealed permits def as in trait").split(" ")));

	private final IdentifierNameTokeniser tokeniser = new IdentifierNameTokeniserFactory().create();

	public FileData process(String path) throws IOException {
		File file = new File(path);
		String source = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

		Set<String> commentWords = new TreeSet<>();
		StringBuffer code = new StringBuffer();
		Matcher literal = COMMENT_OR_LITERAL.matcher(source);
		while (literal.find()) {
			String comment = literal.group(1) != null ? literal.group(1) : literal.group(2);
			if (comment != null) {
				Matcher word = WORD.matcher(comment);
				while (word.find()) {
					commentWords.add(word.group().toLowerCase(Locale.ROOT));
				}
			}
			literal.appendReplacement(code, " ");
		}
		literal.appendTail(code);

		Matcher packageLine = PACKAGE.matcher(code);
		String packageName = packageLine.find() ? packageLine.group(1) : "";

		Set<String> tokens = new TreeSet<>();
		Matcher identifier = IDENTIFIER.matcher(IMPORT_OR_PACKAGE.matcher(code).replaceAll(" "));
		while (identifier.find()) {
			if (KEYWORDS.contains(identifier.group())) {
				continue;
			}
			for (String token : tokeniser.tokenise(identifier.group())) {
				if (WORD.matcher(token).find()) {
					tokens.add(token.toLowerCase(Locale.ROOT));
				}
			}
		}
		return new FileData(packageName, file.getName(), tokens, commentWords);
	}
}
