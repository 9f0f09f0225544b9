/*
 * Marker FileSystemException subtype with only the implicit no-argument constructor.
 */
package com.sollavex.filemanager.error;

public class EmptyException extends FileSystemException {
}
