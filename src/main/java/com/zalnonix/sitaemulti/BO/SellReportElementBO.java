/*
 * Carries one row of a sales report: amount, provider folio, node name, phone number, provider
 * description, status id and text, a time string and a provider code. Values go in and come out
 * unchanged, with no checks.
 */
package com.zalnonix.sitaemulti.BO;

public class SellReportElementBO {
    /**
     * An int, so only whole amounts can be held.
     */
    private int amount;
    private String folioProvider;
    private String nodeName;
    /**
     * Held as a long, since a ten-digit number above 2147483647 would overflow an int.
     */
    private long phoneNumber;
    private String providerDescription;
    private String statusDesc;
    /**
     * Defaults to 0 until set, just like amount and phoneNumber.
     */
    private int statusId;
    private String timeTabla;
    /**
     * The only boxed field, so unlike the int fields it can be null when no provider code was set.
     */
    private Integer codeProvider;

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getFolioProvider() {
		return folioProvider;
	}

	public void setFolioProvider(String folioProvider) {
		this.folioProvider = folioProvider;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public long getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(long phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getProviderDescription() {
		return providerDescription;
	}

	public void setProviderDescription(String providerDescription) {
		this.providerDescription = providerDescription;
	}

	public String getStatusDesc() {
		return statusDesc;
	}

	public void setStatusDesc(String statusDesc) {
		this.statusDesc = statusDesc;
	}

	public int getStatusId() {
		return statusId;
	}

	public void setStatusId(int statusId) {
		this.statusId = statusId;
	}

	public String getTimeTabla() {
		return timeTabla;
	}

	public void setTimeTabla(String timeTabla) {
		this.timeTabla = timeTabla;
	}
	
	public Integer getCodeProvider(){
		return codeProvider;
	}
	
	public void setCodeProvider(Integer codeProvider){
		this.codeProvider = codeProvider;
	}

}
