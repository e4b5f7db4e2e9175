/*
 * Wraps the list of accounts as the root of a backup and writes it as XML, either to a string or
 * straight to an output stream. Both writers share one XStream setup, so their output matches.
 */
package com.belnovan.android.domain;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.OutputStream;
import java.util.ArrayList;

@XStreamAlias("backup")
public class BackupDomain {

	@XStreamAlias("accounts")
	private ArrayList<AccountDomain> accounts;

	public void setAccounts(ArrayList<AccountDomain> accounts) {
		this.accounts = accounts;
	}
	
	public ArrayList<AccountDomain> getAccounts() {
		return this.accounts;
	}

	public String toXml(){
    	XStream xstream = getStream();
    			
		return xstream.toXML(this);
	}

	/**
	 * Protected, so a subclass can change the XStream setup used by both writers.
	 */
	protected XStream getStream() {
		XStream xstream = new XStream();
		xstream.alias("BackupDomain", BackupDomain.class);
		xstream.processAnnotations(BackupDomain.class);
		return xstream;
	}

	public void toOutputStream(OutputStream output){
    	XStream xstream = getStream();
    			
		xstream.toXML(this, output);
	}
}
