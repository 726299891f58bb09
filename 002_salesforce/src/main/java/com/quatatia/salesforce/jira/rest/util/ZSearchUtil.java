/*
 * Turns free text typed by a user into a Jira JQL query. In normal mode the whole text is quoted
 * into one text search, with a key match added when it looks like an issue key. In suggest mode
 * the text is filtered to letters, digits and a few allowed marks, split into words, optionally
 * stripped of stop words and duplicates, and each word is searched both fuzzily and exactly. The
 * stop-word set is built once per instance and only read afterwards.
 */
package com.quatatia.salesforce.jira.rest.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZSearchUtil {
	
	/**
	 * Matched case-insensitively: a word with exactly one apostrophe keeps it only if it ends with
	 * one of these suffixes or starts with one of these prefixes.
	 */
	public static String CONTRACTION_SUFFIX[] = { "'s", "'ve", "'re", "'ll", "'d", "'n", "n't", "'m" };
	public static String CONTRACTION_PREFIX[] = { "o'", "'t" };
	public static final String JQL_SEARCH_PREFIX = "text ~ ";
	public static final String JQL_AND_OPERATOR = "AND";
	public static final String JQL_OR_OPERATOR = "OR";
	public static final String JQL_KEY_EQUAL_PREFIX = "key = ";
	public static final String FUZZY_SYMBOL = "~";

	private Set<?> stopWords = getEnglishStopWordsSet();

	public String createJQLFromText(String text, boolean considerContractions, boolean considerReservedWord, boolean removeDuplicates, boolean suggest) {
		String jqlResult = "";
		
		if(!suggest)
		{
			// The whole uppercased text must be a single key such as "abc-12", giving text ~
			// "abc-12" OR key = ABC-12; the text part keeps the caller's case and is escaped.
			Pattern issuePattern = Pattern.compile("((?<!([A-Z0-9]{1,10})-?)[A-Z0-9]+-\\d+)");
			final Matcher match = issuePattern.matcher(text.toUpperCase());
			
			if (match.matches()) {
				String issueKeyMatched = match.group(1);
				jqlResult += JQL_SEARCH_PREFIX + '"' + escapeJqlString(text) + '"'; // Text
				jqlResult += " " + JQL_OR_OPERATOR + " "; // Operator OR
				jqlResult += JQL_KEY_EQUAL_PREFIX + issueKeyMatched; // Key
				
			}
			else
			{
				jqlResult += JQL_SEARCH_PREFIX + '"' + escapeJqlString(text) + '"';
			}
		}

		// Suggest mode replaces any earlier result; after filtering, no word can hold a quote or
		// backslash, so words go into the JQL unescaped.
		if (suggest) {
			text = text.trim();
			String specialChars = ".-";

			// Apostrophes are kept only when contractions are considered
			text = removeSpecialCharacters(text, considerContractions ? "'" : null, specialChars);
			String[] words = getWords(text, considerContractions, specialChars); //Contraction separate by words
			if (!considerReservedWord) {
				words = removeReservedWords(words); //skip stop word
			}

			if (removeDuplicates) {
				words = removeDuplicateWords(words);
			}

			jqlResult = createJQLUsingWords(words, true);
		}
		
		return jqlResult;
	}

	/**
	 * Blank words are skipped and AND is only placed between kept words; with no kept words the
	 * result is just " ORDER BY updated DESC", leading space included.
	 */
	public String createJQLUsingWords(String[] words, boolean useFuzzy) {
		/*
		 * (text ~ "foo~" OR text ~ "foo") AND (text ~ "bar~" OR text ~
		 * "bar") ORDER BY updated DESC
		 */
		String jql = "";

		boolean useOperator = false;

		for (String word : words) {
			//Avoid empty values
			if (word.trim().isEmpty()) {
				continue;
			}

			if (useOperator) {
				jql += " " + JQL_AND_OPERATOR + " ";
			}

			// With fuzzy text
			if (useFuzzy) {
				jql += "(";
				jql += JQL_SEARCH_PREFIX + "\"" + word + "~" + "\""; //word~
				jql += " " + JQL_OR_OPERATOR + " ";
				jql += JQL_SEARCH_PREFIX + "\"" + word + "\""; //word
				jql += ")";
			} else {
				jql += JQL_SEARCH_PREFIX + "\"" + word + "\"";
			}

			useOperator = true;
		}
		
		// Sort result by updated
		jql += " ORDER BY updated DESC";
		
		return jql;
	}

	// Contractions
	public String[] getWords(String text, boolean considerContractions) {
		return getWords(text, considerContractions, null);
	}

	public String[] getWords(String text, boolean considerContractions, String specialChars) {
		// Splitting an empty string gives one empty word, which createJQLUsingWords later skips.
		String[] words = text.split("\\s+");
		if (considerContractions) {
			return checkContractionWords(words, specialChars);
		} else {
			return words;
		}
	}

	public String[] checkContractionWords(String[] words) {
		return checkContractionWords(words, null);
	}

	/**
	 * Words holding any special character pass through untouched. Otherwise apostrophes become
	 * spaces unless there is exactly one and it forms a known contraction: "don't" stays, "rock'"
	 * becomes "rock", "a'b'c" becomes "a b c". The pieces are rejoined and split again, so they
	 * become separate words and empty ones vanish.
	 */
	public String[] checkContractionWords(String[] words, String specialChars) {
		String text = "";
		for (String word : words) {
			if (specialChars == null || !containsAnyChar(word, specialChars)) {
				if (!containsOneOccurrence(word, "'")) {
					word = word.replaceAll("'", " ").trim();
				} else if (!(containsSuffix(word, CONTRACTION_SUFFIX) || containsPrefix(word, CONTRACTION_PREFIX))) {
					word = word.replaceAll("'", " ").trim();
				}
			}

			if (!word.isEmpty()) {
				text += word + " ";
			}
		}

		text = text.trim();

		return text.split("\\s+");
	}

	public boolean containsAnyChar(String word, String specialChars) {
		for (int i = 0; i < specialChars.length(); i++) {
			if (word.contains(specialChars.charAt(i) + "")) {
				return true;
			}
		}

		return false;
	}

	public String[] removeReservedWords(String[] words) {
		List<String> newWords = new ArrayList<String>();

		for (String word : words) {
			if (!isReservedWord(word)) {
				newWords.add(word);
			}
		}

		return newWords.toArray(new String[newWords.size()]);
	}

	public boolean isReservedWord(String word) {
		// The lookup ignores case because each word is lowercased against the all-lowercase set.
		return (stopWords != null && stopWords.contains(word.toLowerCase()));
	}

	/**
	 * Unlike the three-argument form, only ASCII letters and digits survive here, and the
	 * exceptions are pasted raw into the regex character class.
	 */
	public String removeSpecialCharacters(String text, String exceptions) {
		String regex = "[^a-zA-Z0-9";
		if (exceptions != null) {
			regex += exceptions;
		}

		regex += "]";

		return text.replaceAll(regex, " ");
	}

	/**
	 * Keeps letters and digits of any script plus the exceptions; a checkBetweenChars character
	 * survives only between two letters or digits, so "v1.2-beta." becomes "v1.2-beta". Everything
	 * else becomes a space and the ends are trimmed.
	 */
	public String removeSpecialCharacters(String text, String exceptions, String checkBetweenChars) {
		String newText = "";

		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			if (isAlphaNumeric(character) || (exceptions != null && exceptions.contains(character + ""))) {
				newText += character;
			} else if (checkBetweenChars != null && checkBetweenChars.contains(character + "")) {
				if (i - 1 < 0 || (i + 1 >= text.length())) {
					newText += " ";
					continue;
				}

				char before = text.charAt(i - 1);
				char after = text.charAt(i + 1);

				if (isAlphaNumeric(before) && isAlphaNumeric(after)) {
					newText += character;
				} else {
					newText += " ";
				}
			} else {
				newText += " ";
			}
		}

		return newText.trim();
	}

	public boolean isAlphaNumeric(char character) {
		return Character.isDigit(character) || Character.isLetter(character);
	}

	/**
	 * True only when word occurs in the text exactly once.
	 */
	public boolean containsOneOccurrence(String text, String word) {
		if (text.contains(word)) {
			return (text.indexOf(word) == text.lastIndexOf(word));
		} else {
			return false;
		}
	}

	public boolean containsPrefix(String word, String prefixList[]) {
		word = word.toLowerCase();

		for (String prefix : prefixList) {
			if (word.startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}

	public boolean containsSuffix(String word, String suffixsList[]) {
		word = word.toLowerCase();

		for (String suffix : suffixsList) {
			// A word equal to a suffix, such as "'s" alone, does not count; prefixes have no such
			// exclusion.
			if (word.endsWith(suffix) && !word.equals(suffix)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * LinkedHashSet keeps each word's first occurrence in original order; the comparison is
	 * case-sensitive, so "Foo" and "foo" both remain.
	 */
	public String[] removeDuplicateWords(String[] words) {
		java.util.Set<String> _set = new LinkedHashSet<String>();

		for (String word : words) {
			_set.add(word);
		}

		return _set.toArray(new String[_set.size()]);
	}

	/**
	 * Backslashes are doubled first so that the backslashes then added before quotes are not
	 * doubled again.
	 */
	private static String escapeJqlString(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Set<String> getEnglishStopWordsSet() {
		final List<String> stopWords = Arrays.asList("a", "an", "and", "are", "as", "at", "be", "but", "by",
				"for", "if", "in", "into", "is", "it",
				"no", "not", "of", "on", "or", "such",
				"that", "the", "their", "then", "there", "these",
				"they", "this", "to", "was", "will", "with");
		return Collections.unmodifiableSet(new HashSet(stopWords));
	}

}
