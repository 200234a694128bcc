/*
 * Declares an empty utility class with no members.
 */
package com.elrotro.key.utils;

public class CertDialogUtils {
}
