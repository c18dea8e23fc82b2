/*
 * Pairs a contact's name with a number in two public, mutable fields.
 */
package com.android.mltcode.blecorelib.bean;

/**
 * 联系人
 */
public class ContactBean {
    public String name;
    public String number;

    public ContactBean(String name, String number) {
        this.name = name;
        this.number = number;
    }
}
