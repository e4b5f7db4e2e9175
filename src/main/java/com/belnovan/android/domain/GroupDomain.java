/*
 * Holds a named group of transactions and writes it as XML with XStream, using the annotated
 * aliases as element names.
 */
package com.belnovan.android.domain;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("group")
public class GroupDomain {
	
	@XStreamAlias("name")
	private String name;
	
	@XStreamAlias("transactions")
	private ArrayList<TransactionDomain> transactions;

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}

	public void setTransactions(ArrayList<TransactionDomain> transactions) {
		this.transactions = transactions;
	}
	
	public ArrayList<TransactionDomain> getTransactions() {
		return this.transactions;
	}
	
	/**
	 * A new XStream is built on each call, so no setup is shared between calls or classes.
	 */
	public String toXml(){
		XStream xstream = new XStream();
		xstream.alias("GroupDomain", GroupDomain.class);
		xstream.processAnnotations(GroupDomain.class); 
		
		return xstream.toXML(this);
	}
	
}
