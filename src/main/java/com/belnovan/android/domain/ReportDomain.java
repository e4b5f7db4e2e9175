/*
 * Carries one report point: a date as a Long, the actual total, the projected total and a cost
 * flag. Every field is boxed, so each getter returns null until its setter runs, and unboxing
 * isCost unset throws.
 */
package com.belnovan.android.domain;

public class ReportDomain {

	private Long date;
	private Double total;
	private Double totalProjected;
	private Boolean cost;
	
	public void setDate(Long date) {
		this.date = date;
	}
	
	public Long getDate() {
		return this.date;
	}

	public void setTotal(Double total) {
		this.total = total;
	}
	
	public Double getTotal() {
		return this.total;
	}	

	public void setTotalProjected(Double totalProjected) {
		this.totalProjected = totalProjected;
	}
	
	public Double getTotalProjected() {
		return this.totalProjected;
	}

	public void setCost(Boolean cost) {
		this.cost = cost;
	}
	
	public Boolean isCost() {
		return this.cost;
	}
	
}
