/*
 * Holds a user's profile, credentials, login token and flags as public mutable fields with
 * matching accessors. clone gives a field-by-field copy, and toString hands the object to
 * ObjectFormatter.
 */
package com.zenletia.sdk.login.bean;

import com.zenletia.sdk.base.util.ObjectFormatter;

/**
 * User information, all fields are readable and writable
 */
public class UserInfo implements Cloneable {

    public String username;
    public String nickname;
    public String uid;
    public String pid;
    public String password;
    public String email;
    // Birthday
    public String birthday;
    // Mobile phone
    public String phone;
    // Gender
    public Integer sex;
    // Avatar
    public String picture;
    // Whether ads are disabled
    public boolean noAds;
    // Login token
    public String token;
    // Extended information
    public String ext;
    // Platform
    public int plat;

    /**
     * Every field is a String, an Integer or a primitive, so the shallow copy from super.clone
     * shares only immutable values; changing a field on the copy never changes the original.
     */
    @Override
    public UserInfo clone() {
        try {
            return (UserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes lacking Cloneable, which UserInfo
            // implements; wrapping it unchecked spares callers a try block.
            throw new RuntimeException(e);
        }
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * False on a new instance until setNoAds is called, as boolean fields start false.
     */
    public boolean isNoAds() {
        return noAds;
    }

    public void setNoAds(boolean noAds) {
        this.noAds = noAds;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    /**
     * Returns 0 when never set.
     */
    public int getPlat() {
        return plat;
    }

    public void setPlat(int plat) {
        this.plat = plat;
    }

    /**
     * Boxed, so it returns null when no gender was set; unboxing that into an int throws
     * NullPointerException.
     */
    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Replaces Object's class-name-and-hash text with ObjectFormatter's rendering when a UserInfo
     * is logged or concatenated.
     */
    @Override
    public String toString() {
        return ObjectFormatter.format(this);
    }
}
