/*
 * A plain mutable holder for one feedback submission. Each of its thirteen fields is a String,
 * with a getter and a setter named after the field in the same snake_case.
 */
package com.jalrodex.about.feedback.user;

/** One feedback as MainActivity sends it: the user's text and address, the device and the product. */
public class UserInfo {
    /**
     * No field is validated or given a default. Each starts as null until its setter is called,
     * and its getter returns the stored reference as it is.
     */
    private String uid;
    private String feedback_type;
    private String content;
    private String email;
    private String phone_model;
    private String android_version;
    private String country;
    private String operator;
    /**
     * image and image_name are set separately, so setting one leaves the other unchanged.
     */
    private String image;
    private String image_name;
    private String product_name;
    /**
     * product_version and product_version_code are both kept as strings, and nothing here converts
     * the code to a number.
     */
    private String product_version;
    private String product_version_code;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFeedback_type() {
        return feedback_type;
    }

    public void setFeedback_type(String feedback_type) {
        this.feedback_type = feedback_type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone_model() {
        return phone_model;
    }

    public void setPhone_model(String phone_model) {
        this.phone_model = phone_model;
    }

    public String getAndroid_version() {
        return android_version;
    }

    public void setAndroid_version(String android_version) {
        this.android_version = android_version;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage_name() {
        return image_name;
    }

    public void setImage_name(String image_name) {
        this.image_name = image_name;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public String getProduct_version() {
        return product_version;
    }

    public void setProduct_version(String product_version) {
        this.product_version = product_version;
    }

    public String getProduct_version_code() {
        return product_version_code;
    }

    public void setProduct_version_code(String product_version_code) {
        this.product_version_code = product_version_code;
    }
}
