/*
 * Abstract text-package base that adds no members.
 */
package text;

public abstract class TextBase {}
