package com.zalnonix.sitaemulti.BO;

/**
 * Holds a balance summary as six independent doubles: an initial balance, a final balance and four
 * movement totals for transfer, reverse, buy and sell. Nothing here derives the final balance from
 * the others or checks that they agree, so callers must set every value themselves.
 */
public class BalanceBO {

	private double movsTransfer;
	private double movsReverse;
	private double movsBuy;
	private double movsSell;
	private double initialBalance;
	private double finalBalance;
	
	public double getFinalBalance() {
		return finalBalance;
	}
	public double getInitialBalance() {
		return initialBalance;
	}
	public double getMovsBuy() {
		return movsBuy;
	}
	public double getMovsReverse() {
		return movsReverse;
	}
	public double getMovsSell() {
		return movsSell;
	}
	public double getMovsTransfer() {
		return movsTransfer;
	}
	public void setFinalBalance(double finalBalance) {
		this.finalBalance = finalBalance;
	}
	public void setInitialBalance(double initialBalance) {
		this.initialBalance = initialBalance;
	}
	public void setMovsBuy(double movsBuy) {
		this.movsBuy = movsBuy;
	}
	public void setMovsReverse(double movsReverse) {
		this.movsReverse = movsReverse;
	}
	public void setMovsSell(double movsSell) {
		this.movsSell = movsSell;
	}
	public void setMovsTransfer(double movsTransfer) {
		this.movsTransfer = movsTransfer;
	}
	
	
}
