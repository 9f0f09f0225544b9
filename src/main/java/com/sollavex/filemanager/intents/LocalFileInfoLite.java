/*
 * Empty subclass of DocumentTreeFileSystem that adds no members.
 */
package com.sollavex.filemanager.intents;

public class LocalFileInfoLite extends DocumentTreeFileSystem{
    
}
