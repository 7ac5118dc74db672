/*
 * Abstract text-package base that adds no members to Errors.
 */
package text;

import base.Errors;

public abstract class TextBase extends Errors {}
