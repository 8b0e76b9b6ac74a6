/*
 * Holds the signed-in user's profile as one mutable bean. Its private fields cover the user's own
 * contact and address details, the father's and mother's names and contacts, and a few app-side
 * flags. Every field except center is read through a getter, and all but id and emailID also have
 * setters. Session.children keeps the current instance. CustomActivity reads its id to build the
 * storage path of a profile picture and writes the new download URL back through
 * setProfilePictureURL.
 */
package com.torvonix.tataji.common;

/**
 * The user as the backend sends it; pushId, appjiId, appjiName and globalChatSwitch are filled in
 * by the app.
 */
public class Children {
    /**
     * id has a getter but no setter, so code using this class cannot change it through its
     * methods. CustomActivity uses it as the user's folder name under ProfilePictures.
     */
    private String id;
    private String firstName;
    private String middleName;
    private String lastName;
    /**
     * Like id, emailID can be read but has no setter here.
     */
    private String emailID;
    private String phone;
    private String altPhone;
    /**
     * The date of birth is held as plain text, and no format is enforced in this class.
     */
    private String dob;
    private String city;
    private String state;
    private String country;
    private String motherTongue;
    private String notes;
    /**
     * The father's and mother's fields mirror each other: first, middle and last name, email and
     * phone, each with its own getter and setter.
     */
    private String fatherFirstName;
    private String fatherMiddleName;
    private String fatherLastName;
    private String fatherEmailID;
    private String fatherPhone;
    private String motherFirstName;
    private String motherMiddleName;
    private String motherLastName;
    private String motherEmailID;
    private String motherPhone;
    private String profilePictureURL;
    /**
     * pushId, appjiId, appjiName and globalChatSwitch are plain strings with getters and setters.
     * globalChatSwitch is kept as text rather than a boolean.
     */
    private String pushId;
    private String appjiId;
    private String appjiName;
    private String globalChatSwitch;
    /**
     * Both reading flags are primitive booleans, so they read false until a setter or the incoming
     * data sets them.
     */
    private boolean bhagavadGita;
    private boolean gurugita;
    /**
     * Public and without accessors, unlike every other field. It stays null until something
     * assigns it.
     */
    public Center center;

    /**
     * CustomActivity joins this value into the path of every uploaded profile picture.
     */
    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailID() {
        return emailID;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAltPhone() {
        return altPhone;
    }

    public void setAltPhone(String altPhone) {
        this.altPhone = altPhone;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMotherTongue() {
        return motherTongue;
    }

    public void setMotherTongue(String motherTongue) {
        this.motherTongue = motherTongue;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getFatherFirstName() {
        return fatherFirstName;
    }

    public void setFatherFirstName(String fatherFirstName) {
        this.fatherFirstName = fatherFirstName;
    }

    public String getFatherMiddleName() {
        return fatherMiddleName;
    }

    public void setFatherMiddleName(String fatherMiddleName) {
        this.fatherMiddleName = fatherMiddleName;
    }

    public String getFatherLastName() {
        return fatherLastName;
    }

    public void setFatherLastName(String fatherLastName) {
        this.fatherLastName = fatherLastName;
    }

    public String getFatherEmailID() {
        return fatherEmailID;
    }

    public void setFatherEmailID(String fatherEmailID) {
        this.fatherEmailID = fatherEmailID;
    }

    public String getFatherPhone() {
        return fatherPhone;
    }

    public void setFatherPhone(String fatherPhone) {
        this.fatherPhone = fatherPhone;
    }

    public String getMotherFirstName() {
        return motherFirstName;
    }

    public void setMotherFirstName(String motherFirstName) {
        this.motherFirstName = motherFirstName;
    }

    public String getMotherMiddleName() {
        return motherMiddleName;
    }

    public void setMotherMiddleName(String motherMiddleName) {
        this.motherMiddleName = motherMiddleName;
    }

    public String getMotherLastName() {
        return motherLastName;
    }

    public void setMotherLastName(String motherLastName) {
        this.motherLastName = motherLastName;
    }

    public String getMotherEmailID() {
        return motherEmailID;
    }

    public void setMotherEmailID(String motherEmailID) {
        this.motherEmailID = motherEmailID;
    }

    public String getMotherPhone() {
        return motherPhone;
    }

    public void setMotherPhone(String motherPhone) {
        this.motherPhone = motherPhone;
    }

    /**
     * Returns whatever was last stored, either from the incoming profile or from a finished
     * upload.
     */
    public String getProfilePictureURL() {
        return profilePictureURL;
    }

    /**
     * CustomActivity calls this once the upload's download URL is known. It only changes the
     * in-memory copy; the server is updated by the later backend POST.
     */
    public void setProfilePictureURL(String profilePictureURL) {
        this.profilePictureURL = profilePictureURL;
    }

    public String getPushId() {
        return pushId;
    }

    public void setPushId(String pushId) {
        this.pushId = pushId;
    }

    public String getAppjiId() {
        return appjiId;
    }

    public void setAppjiId(String appjiId) {
        this.appjiId = appjiId;
    }

    public String getAppjiName() {
        return appjiName;
    }

    public void setAppjiName(String appjiName) {
        this.appjiName = appjiName;
    }

    public String getGlobalChatSwitch() {
        return globalChatSwitch;
    }

    public void setGlobalChatSwitch(String globalChatSwitch) {
        this.globalChatSwitch = globalChatSwitch;
    }

    public boolean isBhagavadGita() {
        return bhagavadGita;
    }

    public void setBhagavadGita(boolean bhagavadGita) {
        this.bhagavadGita = bhagavadGita;
    }

    public boolean isGurugita() {
        return gurugita;
    }

    public void setGurugita(boolean gurugita) {
        this.gurugita = gurugita;
    }
}
