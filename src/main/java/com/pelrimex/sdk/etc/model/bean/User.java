/*
 * Public-field holder for a logged-in user's profile and access token, with no validation or
 * defaults.
 */
package com.pelrimex.sdk.etc.model.bean;

public class User {
    public String username;//登录用户名
    public String token;//token 访问后台用的凭证
    public String nickname;//昵称
    public String sex;//性别
    public String realname;//真实姓名
    public String area;//所在地区
    public String cert_no;//实名认证证件号码
    public String user_id;//用户ID
    public String is_real;//是否实名认证
    public String last_date;//最后登录日期
    public String last_location;//最后登录地点
    public String head_image;//头像链接

    @Override
    public String toString() {
        // Formats seven of the twelve fields, leaving out realname, area, cert_no, user_id and
        // head_image. A null field prints as "null".
        return String.format("username:%s,token:%s,nickname:%s,sex:%s,is_real:%s,last_date:%s,last_location:%s",
                username, token, nickname, sex, is_real, last_date, last_location);
    }

}
