package com.sollavex.filemanager.operation;

/**
 * Archive formats the extractor reads: a ZIP archive, or a single stream compressed with XZ or
 * GZIP (a ".tar.xz"/".tgz" stream unpacks as a tar archive).
 */
public enum ArchiveType {
    ZIP, XZ, GZ
}
