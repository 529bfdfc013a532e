/*
 * Declares a public utility class that has no fields or methods.
 */
package it.uniroma3.ecgm.util;

public class LFEQUtil {
}
