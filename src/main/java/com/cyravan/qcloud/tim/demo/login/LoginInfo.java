/*
 * Holds the login response fields; the login screen reads id, userSig, telephone, token and
 * tokenHead.
 */
package com.cyravan.qcloud.tim.demo.login;

public class LoginInfo {
    public String id;
    public String token;
    public String tokenHead;
    public String telephone;
    public String userSig;
    public String userSigExpire;
    public String imId;
    public String status;
    public String createTime;
    public String updateTime;
}
