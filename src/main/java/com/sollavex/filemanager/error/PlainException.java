/*
 * Checked exception with no members beyond the implicit default constructor.
 */
package com.sollavex.filemanager.error;

public class PlainException extends Exception {

}
