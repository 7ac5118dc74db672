/*
 * String helpers that null-check their arguments and then scan characters directly. Both isBlank
 * and trim treat a char as blank when Character.isWhitespace or Character.isSpaceChar accepts it.
 */
package text;

import runtime.Checks;

public abstract class StringsKt {
	/**
	 * An empty sequence has no chars to reject, so it counts as blank.
	 */
	public static final boolean isBlank(CharSequence sequence) {
	      Checks.checkNotNullParameter("<this>", sequence);
	      for (int i = 0; i < sequence.length(); i++) {
	         final char it = sequence.charAt(i);
	         if (!Character.isWhitespace(it) && !Character.isSpaceChar(it)) {
	            return false;
	         }
	      }
	      return true;
	   }
	 
	/**
	 * Returns the string unchanged when the prefix is absent, and "key=v" with "key=" gives "v".
	 */
	public static String removePrefix(String string, String prefix) {
	      Checks.checkNotNullParameter("<this>", string);
		if (string.startsWith(prefix)) {
	         String rest = string.substring(prefix.length());
	         Checks.checkNotNullExpression("substring(...)", rest);
	         string = rest;
	      }
	      return string;
	   }
	
	/**
	 * Cuts after the first match only, so "a:b:c" with ":" gives "b:c". No match returns the whole
	 * string, and an empty delimiter matches at 0 and returns it too.
	 */
	public static String substringAfter(String string, String delimiter) {
	      Checks.checkNotNullParameter("delimiter", delimiter);
	      Checks.checkNotNullParameter("string", string);
	      int index = string.indexOf(delimiter, 0);
	      if (index == -1) {
	         return string;
	      } else {
	         String rest = string.substring(delimiter.length() + index, string.length());
	         Checks.checkNotNullExpression("substring(...)", rest);
	         return rest;
	      }
	   }
	
	   /**
	    * For "  ab " the start stops at 2 and the end moves from 4 to 3, so subSequence(2, 4)
	    * gives "ab". An all-blank string ends with start past end and returns an empty sequence.
	    */
	   public static CharSequence trim(String string) {
	      Checks.checkNotNullParameter("<this>", string);
	      int length = string.length() - 1;
	      boolean startFound = false;
	      int startIndex = 0;

	      // Advance the start past whitespace first, then move the end back.
	      while(startIndex <= length) {
	         char ch;
	         if (!startFound) {
	            ch = string.charAt(startIndex);
	         } else {
	            ch = string.charAt(length);
	         }

	         boolean match = Character.isWhitespace(ch) || Character.isSpaceChar(ch);

	         if (!startFound) {
	            if (!match) {
	               startFound = true;
	            } else {
	               ++startIndex;
	            }
	         } else {
	            if (!match) {
	               break;
	            }

	            --length;
	         }
	      }

	      int endIndex = length + 1;
	      return string.subSequence(startIndex, endIndex);
	   }
}
