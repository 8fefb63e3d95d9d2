/*
 * Holds a token and a phone number for a user, and builds a masked form of the number for display.
 */
package com.galsavan.superrecord.bean;

import java.io.Serializable;
import java.util.Locale;

public class User implements Serializable {
    public String token;
    public String phone;

    /**
     * Only an 11-character value is masked: the first 3 and last 4 characters stay and the middle
     * 4 become asterisks, so abcdefghijk becomes abc****hijk; null or any other length comes back
     * unchanged.
     */
    public String getHandledPhone() {
        // 处理电话号码，中间（除去前3位和后4位）以*代替
        if (phone == null || phone.length() != 11) {
            return phone;
        }

        return String.format(Locale.CHINA, "%s****%s", phone.substring(0, 3), phone.substring(7));
    }

    public String getPhone() {
        return phone;
    }

    public String getToken() {
        return token;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "User{" +
                "token='" + token + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }
}
