/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.brilelio.pdf.convert;

public final class ConvertConstants {}
