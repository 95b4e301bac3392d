/*
 * Holds the account's five feature flags as integers: store, scan, pay, card and shake. The test
 * reads "0 1 0 0 1" for its sample account, and a flag missing from the reply stays null.
 */
package com.welmenia.model;

/**
 * 授权方的功能开通状况
 */
public class BusinessInfo {

	private Integer openStore;

	private Integer openScan;

	private Integer openPay;

	private Integer openCard;

	private Integer openShake;

	public Integer getOpenStore() {
		return openStore;
	}

	public void setOpenStore(Integer openStore) {
		this.openStore = openStore;
	}

	public Integer getOpenScan() {
		return openScan;
	}

	public void setOpenScan(Integer openScan) {
		this.openScan = openScan;
	}

	public Integer getOpenPay() {
		return openPay;
	}

	public void setOpenPay(Integer openPay) {
		this.openPay = openPay;
	}

	public Integer getOpenCard() {
		return openCard;
	}

	public void setOpenCard(Integer openCard) {
		this.openCard = openCard;
	}

	public Integer getOpenShake() {
		return openShake;
	}

	public void setOpenShake(Integer openShake) {
		this.openShake = openShake;
	}

}
