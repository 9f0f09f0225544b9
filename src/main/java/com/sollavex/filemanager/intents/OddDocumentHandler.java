package com.sollavex.filemanager.intents;

/**
 * The handler of ODD_DOCUMENT: a document tree of another provider; behaves exactly as
 * DocumentTreeFileSystem.
 */
public class OddDocumentHandler extends DocumentTreeFileSystem {
}
