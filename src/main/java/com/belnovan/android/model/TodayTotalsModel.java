/*
 * Plain bean holding two doubles, each 0.0 until its setter is called; getters and setters only
 * store and return values.
 */
package com.belnovan.android.model;

public class TodayTotalsModel {
	private double totalReceitas;
	private double totalDespesas;
	
	public TodayTotalsModel() {}
	
	public double getTotalReceita() {
		return totalReceitas;
	}
	public void setTotalReceita(double totalReceitas) {
		this.totalReceitas = totalReceitas;
	}
	public double getTotalDespesa() {
		return totalDespesas;
	}
	public void setTotalDespesa(double totalDespesa) {
		this.totalDespesas = totalDespesa;
	}	
}
