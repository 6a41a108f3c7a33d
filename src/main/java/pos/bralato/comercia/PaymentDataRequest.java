/*
 * A mutable holder for the values of one payment request, kept as strings: identifiers for the
 * activation, merchant, terminal, order and transaction, the transaction type and amount, a
 * message, and a set of entries for screen elements and buttons. Each field has a plain getter and
 * setter that copies nothing and checks nothing, so whatever string is passed in is returned
 * unchanged.
 */
package pos.bralato.comercia;

public class PaymentDataRequest {
    private String activationCode;
    private String merchantId;
    private String terminalId;
    private String transactionType;
    private String orderId;
    /**
     * The amount is held as text and is never parsed here, so its number format is whatever the
     * caller stored.
     */
    private String amount;
    /**
     * The screen and button entries below are strings rather than booleans; this class gives their
     * values no meaning.
     */
    private String tipScreen;
    private String customMessage;
    private String settingsButton;
    private String historyButton;
    private String refundButton;
    private String voidButton;
    private String salesButton;
    private String drawerMenu;
    private String userPhoto;
    private String listType;
    private String settlementButton;
    private String transactionId;

    /**
     * The no-argument constructor sets nothing, so every field reads null until its setter is
     * called, and callers must treat null as "not supplied".
     */
    public PaymentDataRequest() {
    }

    public String getSettlementButton() {
        return settlementButton;
    }

    public void setSettlementButton(String settlementButton) {
        this.settlementButton = settlementButton;
    }

    public String getListType() {
        return listType;
    }

    public void setListType(String listType) {
        this.listType = listType;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getDrawerMenu() {
        return drawerMenu;
    }

    public void setDrawerMenu(String drawerMenu) {
        this.drawerMenu = drawerMenu;
    }

    public String getSalesButton() {
        return salesButton;
    }

    public void setSalesButton(String salesButton) {
        this.salesButton = salesButton;
    }

    public String getVoidButton() {
        return voidButton;
    }

    public void setVoidButton(String voidButton) {
        this.voidButton = voidButton;
    }

    public String getRefundButton() {
        return refundButton;
    }

    public void setRefundButton(String refundButton) {
        this.refundButton = refundButton;
    }

    public String getHistoryButton() {
        return historyButton;
    }

    public void setHistoryButton(String historyButton) {
        this.historyButton = historyButton;
    }

    public String getSettingsButton() {
        return settingsButton;
    }

    public void setSettingsButton(String settingsButton) {
        this.settingsButton = settingsButton;
    }

    public String getTipScreen() {
        return tipScreen;
    }

    public void setTipScreen(String tipScreen) {
        this.tipScreen = tipScreen;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }
}
