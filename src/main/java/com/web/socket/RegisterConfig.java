/*
 * Holds the settings for registering a device. builder() makes an empty instance, and each setter
 * assigns one field and returns the same object, so calls chain. No field is checked, so unset
 * fields stay null or false, and the caller decides whether password or jwtToken applies to the
 * chosen authType.
 */
package com.web.socket;

public class RegisterConfig {

    public String deviceId;
    public boolean force;
    public String clientId;
    public AuthType authType;
    public String password;
    public String jwtToken;

    public static RegisterConfig builder() {
        return new RegisterConfig();
    }

    public RegisterConfig authType(AuthType authType) {
        this.authType = authType;
        return this;
    }

    public RegisterConfig deviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public RegisterConfig force(boolean force) {
        this.force = force;
        return this;
    }

    public RegisterConfig clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public RegisterConfig password(String password) {
        this.password = password;
        return this;
    }

    public RegisterConfig jwtToken(String jwtToken) {
        this.jwtToken = jwtToken;
        return this;
    }
}
