/*
 * Holds one account (name, card flag, color and groups) and writes it as XML through XStream. The
 * XStreamAlias annotations give the element names, so renaming one changes the XML that readers of
 * saved data expect.
 */
package com.belnovan.android.domain;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("account")
public class AccountDomain {
	
	@XStreamAlias("name")
	private String name;

	@XStreamAlias("isCard")
	private int isCard;
	
	@XStreamAlias("color")
	private String color;
	
	@XStreamAlias("groups")
	private ArrayList<GroupDomain> groups;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setIsCard(int isCard) {
		this.isCard = isCard;
	}

	public String getColor() {
		return this.color;
	}	

	public void setGroups(ArrayList<GroupDomain> groups) {
		this.groups = groups;
	}
	
	public ArrayList<GroupDomain> getGroups() {
		return this.groups;
	}
	
	/**
	 * Creates a new XStream on each call and registers the annotations before writing, because
	 * XStream applies XStreamAlias only to classes it has processed.
	 */
	public String toXml(){
		XStream xstream = new XStream();
		xstream.alias("AccountDomain", AccountDomain.class);
		xstream.processAnnotations(AccountDomain.class); 
		
		return xstream.toXML(this);
	}

	public int getIsCard(){
		return isCard ;
	}
}
