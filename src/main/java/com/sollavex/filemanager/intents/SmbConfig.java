/*
 * Holds SMB connection settings: host, port, credentials for the smbj and jcifs clients, a
 * dialect, and an optional path. Each constructor picks the dialect from the credentials it gets.
 * smbj only gives SMB2, both give SMB1AND2, and jcifs only gives SMB1.
 */
package com.sollavex.filemanager.intents;

import com.hierynomus.smbj.auth.AuthenticationContext;
import jcifs.smb.NtlmPasswordAuthentication;

public class SmbConfig {
    public AuthenticationContext authContext;
	public String hostname;
	public int port;

	public SmbFileHelper.SmbVersion dialect;
	public String path;
	
	public NtlmPasswordAuthentication context;

    public SmbConfig(AuthenticationContext credentials, String host, int port) {
        this.authContext = credentials;
        this.hostname = host;
        this.port = port;
        this.dialect = SmbFileHelper.SmbVersion.SMB2;
    }

    public SmbConfig(AuthenticationContext credentials, String host, int port, NtlmPasswordAuthentication context) {
        this.authContext = credentials;
        this.hostname = host;
        this.port = port;
        this.dialect = SmbFileHelper.SmbVersion.SMB1AND2;
        this.context = context; 
    }
	
	/**
	 * Leaves authContext and hostname null and port 0.
	 */
	public SmbConfig(NtlmPasswordAuthentication context) {
		this.context = context;
		this.dialect = SmbFileHelper.SmbVersion.SMB1;
	}
	
	/**
	 * No constructor sets path, so it stays null until this is called.
	 */
	public void setPath(String path) {
		this.path = path;
	}
}
