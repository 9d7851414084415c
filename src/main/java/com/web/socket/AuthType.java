/*
 * Authentication modes, each paired with a lowercase string in the public name field, which
 * differs from name(): NON_AUTH.name is "non_auth" while NON_AUTH.name() is "NON_AUTH".
 */
package com.web.socket;

public enum AuthType {
    /**
     * 非鉴权
     */
    NON_AUTH("non_auth"),
    /**
     * 密码鉴权
     */
    PASSWORD("password"),
    /**
     * jwt 鉴权
     */
    JWT("jwt"),
    ;

    public String name;

    AuthType(String name) {
        this.name = name;
    }

}
