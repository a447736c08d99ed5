/*
 * Holds one transaction's code, description, date, status and id as strings, plus an int folio,
 * all set and read through plain accessors. The date stays as text, so nothing here parses, orders
 * or checks it, and the status is a free string rather than a fixed set.
 */
package com.zalnonix.sitaemulti.BO;

public class TransactionBO {
	 	private String codeDescription;
	    private String codeTransaction;
	    private String dateTransaction; 
	    /**
	     * The only numeric field; it reads 0 until set, while the string fields read null.
	     */
	    private int folioTransaction;
	    private String statusTransaction;
	    /**
	     * Held as a string, separate from the int folio, so the two identifiers can differ in
	     * form.
	     */
	    private String transactionId;
	    
	    public String getCodeDescription() {
			return codeDescription;
		}
		public String getCodeTransaction() {
			return codeTransaction;
		}
		public String getDateTransaction() {
			return dateTransaction;
		}
		public int getFolioTransaction() {
			return folioTransaction;
		}
		public String getStatusTransaction() {
			return statusTransaction;
		}
		public String getTransactionId() {
			return transactionId;
		}
		
		
		public void setCodeDescription(String codeDescription) {
			this.codeDescription = codeDescription;
		}
		public void setCodeTransaction(String codeTransaction) {
			this.codeTransaction = codeTransaction;
		}
		public void setDateTransaction(String dateTransaction) {
			this.dateTransaction = dateTransaction;
		}
		public void setFolioTransaction(int folioTransaction) {
			this.folioTransaction = folioTransaction;
		}
		public void setStatusTransaction(String statusTransaction) {
			this.statusTransaction = statusTransaction;
		}
		public void setTransactionId(String transactionId) {
			this.transactionId = transactionId;
		}
}
