/*
 * Declares an empty utility class with no members.
 */
package com.galsara.apps.remind.utils;

public class StringUtils {
}
