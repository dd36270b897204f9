/*
 * Holds one user's profile as six string fields with a getter and setter each, so a Users/<uid>
 * snapshot can be mapped onto it by setter name.
 */
package com.solletra.arabico;

/**
 * A user's node under Users/<uid>. The database fills it through the no-argument constructor and
 * the setters.
 */
public class User {

    /**
     * All fields start null and stay so when the node lacks that child, as with an absent
     * purchase; the tests store age and purchase as strings ("23", "true"), matching these types.
     */
    private String username, thumb_image, age, country, sex, purchase;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getThumb_image() {
        return thumb_image;
    }

    public void setThumb_image(String thumb_image) {
        this.thumb_image = thumb_image;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getPurchase() {
        return purchase;
    }

    public void setPurchase(String purchase) {
        this.purchase = purchase;
    }
}
