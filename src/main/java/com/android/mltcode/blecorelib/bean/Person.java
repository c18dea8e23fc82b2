/*
 * Holds the personal data set at construction; none of the values is checked.
 */
package com.android.mltcode.blecorelib.bean;

/**
 * 个人信息; sex is sent as its ordinal.
 */
public class Person {

    /**
     * Sent by ordinal, so MALE is 0 and FEMALE 1; reordering these constants changes what is sent.
     */
    public enum Sex {
        MALE,//男
        FEMALE//女
    }

    private Sex sex;
    private int age;
    private int walkUnit;
    private int height;
    private int weight;

    public Person(Sex sex, int age, int walkUnit, int height, int weight) {
        this.sex = sex;
        this.age = age;
        this.walkUnit = walkUnit;
        this.height = height;
        this.weight = weight;
    }

    public Sex getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public int getWalkUnit() {
        return walkUnit;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }
}
