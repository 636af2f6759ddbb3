package com.dalvebex.msg;

import java.util.Properties;

/**
 * The UCP/EMI service, set up from its init properties.
 */
public class UcpSmsService extends SmsService {
    private Properties initProperties;

    public UcpSmsService(Properties initProperties) {
        this.initProperties = initProperties;
    }

    /**
     * @return the address with a leading '+' written as "00"; null stays null
     */
    public String B(String address) {
        if (address != null && address.startsWith("+"))
            return "00" + address.substring(1);
        return address;
    }

    /**
     * Accepts up to 16 digits after one optional leading '+'.
     *
     * @throws MessageException for null, empty or any other address
     */
    public static void C(String address) throws MessageException {
        String digits = address != null && address.startsWith("+") ? address.substring(1) : address;
        if (digits == null || digits.length() == 0)
            throw new MessageException("Recipient address may not be empty.");
        if (digits.length() > 16)
            throw new MessageException("Length of recipient address exceeds 16 digits: " + address);
        for (int i = 0; i < digits.length(); i++) {
            if (!Character.isDigit(digits.charAt(i)))
                throw new MessageException("Recipient address may only consist of digits: " + address);
        }
    }

    /**
     * @return the AC (init property "ucp.ac"), null when unset
     */
    public String I() {
        return initProperties.getProperty("ucp.ac");
    }

    /**
     * @return true when init property "ucp.xser.nodcs" is "true"
     */
    public boolean L() {
        return "true".equals(initProperties.getProperty("ucp.xser.nodcs"));
    }
}
