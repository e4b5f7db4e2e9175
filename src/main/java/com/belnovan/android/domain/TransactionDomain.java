/*
 * Holds one transaction with a description, two dates, a value, confirm text and a loteID, and
 * writes it as XML through XStream under the annotated element names.
 */
package com.belnovan.android.domain;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("transaction")
public class TransactionDomain {
	
	@XStreamAlias("desc")
	private String desc;

	@XStreamAlias("date")
	private String date;

	/**
	 * Written as date_created in the XML, and reached through getDateCreated and setDateCreated.
	 */
	@XStreamAlias("date_created")
	private String date_created;

	/**
	 * Boxed, so an unset value stays null, and XStream leaves null fields out of the XML.
	 */
	@XStreamAlias("value")
	private Double value;
	
	@XStreamAlias("confirm")
	private String confirm;
	
	@XStreamAlias("loteID")
	private Long loteID;

	
	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	public String getDesc() {
		return this.desc;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public String getDate() {
		return this.date;
	}

	public void setDateCreated(String date) {
		this.date_created  = date;
	}
	
	public String getDateCreated() {
		return this.date_created ;
	}
	
	public void setValue(Double value) {
		this.value = value;
	}
	
	public Double getValue() {
		return this.value;
	}	

	public void setConfirm(String confirm) {
		this.confirm = confirm;
	}

	public String getConfirm() {
		return this.confirm;
	}

	public void setLoteID(Long loteID) {
		this.loteID = loteID;
	}
	
	public Long getLoteID() {
		return this.loteID;
	}
	
	/**
	 * Builds a new XStream on each call and processes the annotations, so the aliases above are
	 * used instead of the field names.
	 */
	public String toXml(){
		XStream xstream = new XStream();
		xstream.alias("TransactionDomain", TransactionDomain.class);
		xstream.processAnnotations(TransactionDomain.class); 
		
		return xstream.toXML(this);
	}
}
