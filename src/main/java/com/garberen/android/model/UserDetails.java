package com.garberen.android.model;

/**
 * What a first-time user tells about themselves to be looked up: the phone number alone, or the
 * full details when the phone number is not known.
 */
public class UserDetails {
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String unitNumber;
    private final String buildingId; // Nullable when no building was chosen
    private final String phone;

    public UserDetails(String phone) {
        this(null, null, null, null, null, phone);
    }

    public UserDetails(String firstName, String lastName, String email, String unitNumber, String buildingId, String phone) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.unitNumber = unitNumber;
        this.buildingId = buildingId;
        this.phone = phone;
    }

    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getEmail() { return email; }
    public String getUnitNumber() { return unitNumber; }
    public String getBuildingId() { return buildingId; }
    public String getPhone() { return phone; }
}
