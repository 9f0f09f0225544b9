package com.sollavex.filemanager.intents;

import smbclient.core.auth.model.SmbCredentials;
import smbv1.core.SmbContext;

public class SmbConfig {
    public SmbCredentials credentials;
	public String host;
	public int port;

	public SmbFileHelper.SmbVersion dialect;
	public String path;
	
	public SmbContext context;

    /**
     * The dialect is set by the constructor used: SMB2 here, SMB1AND2 with a context, SMB1 with a
     * context alone.
     */
    public SmbConfig(SmbCredentials credentials, String host, int port) {
        this.credentials = credentials;
        this.host = host;
        this.port = port;
        this.dialect = SmbFileHelper.SmbVersion.SMB2;
    }

    public SmbConfig(SmbCredentials credentials, String host, int port, SmbContext context) {
        this.credentials = credentials;
        this.host = host;
        this.port = port;
        this.dialect = SmbFileHelper.SmbVersion.SMB1AND2;
        this.context = context; 
    }
	
	/**
	 * This leaves credentials and host null and port 0.
	 */
	public SmbConfig(SmbContext context) {
		this.context = context;
		this.dialect = SmbFileHelper.SmbVersion.SMB1;
	}
	
	/**
	 * The path stays null until this is called.
	 */
	public void setPath(String path) {
		this.path = path;
	}
}
