/*
 * Four public text fields of a contact, all null by default; toString prints each of them, writing
 * an unset one as "null".
 */
package com.raldefen.license.common.license;

/**
 * Person a licence is issued or activated to.
 */
public class UserLicenseContact {
    public String firstName;
    public String lastName;
    public String email;
    public String company;

    @Override
    public String toString() {
        return "UserLicenseContact [firstName=" + firstName + ", lastName=" + lastName + ", email=" + email
                + ", company=" + company + "]";
    }
}
