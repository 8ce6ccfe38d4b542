/*
 * Holds the payer, recipient, purpose, amount and deadline of a UPN payment and converts them to
 * and from the text of a UPN QR code. getCodeText writes the fields into 20 fixed
 * newline-separated slots and ends with a three-digit length, and parseCode fills the same fields
 * back from those slots. Slots 2, 3, 9 and 10 are always written empty and ignored when read. The
 * object is a plain mutable holder, usable through the setters or through parseCode after the
 * empty constructor.
 */
package si.elmevo.common.qrcode.codes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import si.elmevo.common.objects.ObjectToString;
import si.elmevo.common.qrcode.QRCode;
import si.elmevo.common.qrcode.QRCodeException;
import si.elmevo.common.qrcode.QRCodeType;
import si.elmevo.common.utils.StringUtil;

public class QRUpnCode implements QRCode, Serializable {

    private static final long serialVersionUID = 6455975806691114149L;

    private static final String LINE_SEPARATOR;

    static {
        // This one separator is used both to join the lines and to count the code length, while
        // parseCode also accepts CRLF.
        LINE_SEPARATOR = "\n";
    }

    private String payerIban;
    private String payerReference;
    private String payerName;
    private String payerAddress;
    private String payerCity;

    private String recipientIban;
    private String recipientReference;
    private String recipientName;
    private String recipientAddress;
    private String recipientCity;

    private String purposeCode;
    private String purpose;

    private BigDecimal paymentAmount;
    private LocalDate paymentDeadline;

    public QRUpnCode() {
        // empty
    }

    public QRUpnCode(String payerIban, String payerReference, String payerName, String payerAddress, String payerCity, String recipientIban, String recipientReference, String recipientName,
            String recipientAddress, String recipientCity, String purposeCode, String purpose, BigDecimal paymentAmount, LocalDate paymentDeadline) {

        this.payerIban = payerIban;
        this.payerReference = payerReference;
        this.payerName = payerName;
        this.payerAddress = payerAddress;
        this.payerCity = payerCity;

        this.recipientIban = recipientIban;
        this.recipientReference = recipientReference;
        this.recipientName = recipientName;
        this.recipientAddress = recipientAddress;
        this.recipientCity = recipientCity;

        this.purposeCode = purposeCode;
        this.purpose = purpose;

        this.paymentAmount = paymentAmount;

        this.paymentDeadline = paymentDeadline;

    }

    public String getPayerIban() {
        return payerIban;
    }

    public void setPayerIban(String payerIban) {
        this.payerIban = payerIban;
    }

    public String getPayerReference() {
        return payerReference;
    }

    public void setPayerReference(String payerReference) {
        this.payerReference = payerReference;
    }

    public String getPayerName() {
        return payerName;
    }

    public void setPayerName(String payerName) {
        this.payerName = payerName;
    }

    public String getPayerAddress() {
        return payerAddress;
    }

    public void setPayerAddress(String payerAddress) {
        this.payerAddress = payerAddress;
    }

    public String getPayerCity() {
        return payerCity;
    }

    public void setPayerCity(String payerCity) {
        this.payerCity = payerCity;
    }

    public String getRecipientIban() {
        return recipientIban;
    }

    public void setRecipientIban(String recipientIban) {
        this.recipientIban = recipientIban;
    }

    public String getRecipientReference() {
        return recipientReference;
    }

    public void setRecipientReference(String recipientReference) {
        this.recipientReference = recipientReference;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getRecipientAddress() {
        return recipientAddress;
    }

    public void setRecipientAddress(String recipientAddress) {
        this.recipientAddress = recipientAddress;
    }

    public String getRecipientCity() {
        return recipientCity;
    }

    public void setRecipientCity(String recipientCity) {
        this.recipientCity = recipientCity;
    }

    public String getPurposeCode() {
        return purposeCode;
    }

    public void setPurposeCode(String purposeCode) {
        this.purposeCode = purposeCode;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public BigDecimal getPaymentAmount() {
        return paymentAmount;
    }

    public void setPaymentAmount(BigDecimal paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    /**
     * The float is widened to double before conversion, so 0.1f becomes 0.10000000149011612;
     * getPaymentAmountLine still rounds it to 10 cents.
     */
    public void setPaymentAmount(float paymentAmount) {
        this.paymentAmount = BigDecimal.valueOf(paymentAmount);
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, so 12.5 is stored as 12.5.
     */
    public void setPaymentAmount(double paymentAmount) {
        this.paymentAmount = BigDecimal.valueOf(paymentAmount);
    }

    public LocalDate getPaymentDeadline() {
        return paymentDeadline;
    }

    public void setPaymentDeadline(LocalDate paymentDeadline) {
        this.paymentDeadline = paymentDeadline;
    }

    /**
     * Builds an 11-digit amount: nine zero-padded whole digits followed by two cent digits. For
     * 1234.56 the whole part gives 000001234, the cents give 56, and the result is 00000123456; a
     * null amount gives an empty line.
     */
    private String getPaymentAmountLine() {
        if (paymentAmount == null) {
            return "";
        }

        StringBuilder amountText = new StringBuilder();

        long whole = (long) Math.floor(paymentAmount.doubleValue());

        // Nine zero-padded digits for the whole part
        for (int i = 0; i < 9; i++) {
            // Digits are taken from the lowest up and inserted at the front, so only the lowest
            // nine digits of the whole part are kept.
            int n = (int) (whole % 10L);

            amountText.insert(0, n);
            whole /= 10;
        }

        // The fractional part is scaled to cents and rounded, so 7.05 yields 5.
        int decimal = (int) Math.round(paymentAmount.remainder(BigDecimal.ONE).doubleValue() * 100d);
        // Pads single-digit cents, so 5 is written as 05 and the amount 7.05 becomes 00000000705.
        if (decimal < 10) {
            amountText.append("0");
        }
        amountText.append(decimal);

        return amountText.toString();
    }

    /**
     * Formats the deadline as DD.MM.YYYY, zero-padding the day and month, so day 7 of month 3
     * starts 07.03.; a null deadline gives an empty line.
     */
    private String getPaymentDeadlineLine() {
        if (paymentDeadline == null) {
            return "";
        }

        StringBuilder text = new StringBuilder();

        int day = paymentDeadline.getDayOfMonth();
        if (day < 10) {
            text.append("0");
        }
        text.append(day);

        text.append(".");

        // Month ordinals start at 0, so adding 1 gives 1 to 12.
        int month = paymentDeadline.getMonth().ordinal() + 1;
        if (month < 10) {
            text.append("0");
        }
        text.append(month);

        text.append(".");

        text.append(paymentDeadline.getYear());

        return text.toString();
    }

    @Override
    public QRCodeType getType() {
        return QRCodeType.UPN;
    }

    @Override
    public String getCodeText() {
        // Every slot starts empty, so fields that are unset, or that StringUtil.isNotBlank
        // rejects, still produce an empty line and keep the positions fixed.
        String[] lines = new String[20];

        for (int i = 0; i < lines.length; i++) {
            lines[i] = "";
        }

        lines[0] = "UPNQR";

        // Payer
        if (StringUtil.isNotBlank(payerIban)) {
            lines[1] = payerIban;
        }
        if (StringUtil.isNotBlank(payerReference)) {
            lines[4] = payerReference;
        }
        if (StringUtil.isNotBlank(payerName)) {
            lines[5] = payerName;
        }
        if (StringUtil.isNotBlank(payerAddress)) {
            lines[6] = payerAddress;
        }
        if (StringUtil.isNotBlank(payerCity)) {
            lines[7] = payerCity;
        }

        // Amount
        lines[8] = getPaymentAmountLine();

        // Purpose
        if (StringUtil.isNotBlank(purposeCode)) {
            lines[11] = purposeCode;
        }
        if (StringUtil.isNotBlank(purpose)) {
            lines[12] = purpose;
        }

        // Deadline
        lines[13] = getPaymentDeadlineLine();

        // Recipient
        if (StringUtil.isNotBlank(recipientIban)) {
            lines[14] = recipientIban;
        }
        if (StringUtil.isNotBlank(recipientReference)) {
            lines[15] = recipientReference;
        }
        if (StringUtil.isNotBlank(recipientName)) {
            lines[16] = recipientName;
        }
        if (StringUtil.isNotBlank(recipientAddress)) {
            lines[17] = recipientAddress;
        }
        if (StringUtil.isNotBlank(recipientCity)) {
            lines[18] = recipientCity;
        }

        // Code length: characters of lines 0 to 18, each counted with its following separator.
        int codeLength = 0;
        for (int i = 0; i < 19; i++) {
            codeLength += lines[i].length() + LINE_SEPARATOR.length();
        }
        // %03d pads to three digits; a length above 999 is written with more digits.
        lines[19] = String.format("%03d", codeLength);

        StringBuilder text = new StringBuilder();

        // Separators go only between lines, so the text has no trailing newline.
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                text.append(LINE_SEPARATOR);
            }
            text.append(lines[i]);
        }

        return text.toString();
    }

    @Override
    public void parseCode(String text) throws QRCodeException {
        try {
            // String.split drops trailing empty strings, but the last line holds the length and is
            // never empty in well-formed input. A null text throws here and is wrapped by the
            // generic catch below.
            String[] lines = text.split("\\r?\\n");

            if (!lines[0].equals("UPNQR")) {
                throw new QRCodeException("Not a UPN QR code!");
            }

            if (lines.length != 20) {
                throw new QRCodeException("Not a UPN QR code!");
            }

            // Payer
            payerIban = lines[1];
            payerReference = lines[4];
            payerName = lines[5];
            payerAddress = lines[6];
            payerCity = lines[7];

            // Amount
            String amountText = lines[8];
            if (StringUtil.isNotBlank(amountText)) {
                // The last two characters are cents and the rest is the whole part, so 00000123456
                // gives 1234 + 56/100 = 1234.56. A text shorter than two characters throws and is
                // wrapped.
                String decimalText = amountText.substring(amountText.length() - 2);
                String wholeText = amountText.substring(0, amountText.length() - 2);

                paymentAmount = new BigDecimal(wholeText).add(new BigDecimal(decimalText).divide(new BigDecimal("100")));
            }

            // Purpose
            purposeCode = lines[11];
            purpose = lines[12];

            // Deadline
            String paymentDeadlineText = lines[13];
            // When the amount or deadline slot is blank, the field keeps whatever value it had
            // before parsing.
            if (StringUtil.isNotBlank(paymentDeadlineText)) {
                String[] parts = paymentDeadlineText.split("\\.");
                // Only a three-part dotted text is used; any other shape leaves the deadline
                // unchanged, while non-numeric parts or an impossible date throw and are wrapped.
                if (parts.length == 3) {
                    int day = Integer.parseInt(parts[0].trim());
                    int month = Integer.parseInt(parts[1].trim());
                    int year = Integer.parseInt(parts[2].trim());
                    paymentDeadline = LocalDate.of(year, month, day);
                }
            }

            // Recipient
            recipientIban = lines[14];
            recipientReference = lines[15];
            recipientName = lines[16];
            recipientAddress = lines[17];
            recipientCity = lines[18];

        } catch (QRCodeException e) {
            throw e;
        } catch (Exception e) {
            throw new QRCodeException("Error while parsing QR code", e);
        }
    }

    @Override
    public String toString() {
        return new ObjectToString(QRUpnCode.class)
                .addProperty("payerIban", payerIban)
                .addProperty("payerReference", payerReference)
                .addProperty("payerName", payerName)
                .addProperty("payerAddress", payerAddress)
                .addProperty("payerCity", payerCity)
                .addProperty("recipientIban", recipientIban)
                .addProperty("recipientReference", recipientReference)
                .addProperty("recipientName", recipientName)
                .addProperty("recipientAddress", recipientAddress)
                .addProperty("recipientCity", recipientCity)
                .addProperty("purposeCode", purposeCode)
                .addProperty("purpose", purpose)
                .addProperty("paymentAmount", paymentAmount)
                .addProperty("paymentDeadline", paymentDeadline)
                .generateString();
    }

}
