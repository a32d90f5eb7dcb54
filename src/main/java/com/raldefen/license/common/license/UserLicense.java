/*
 * Plain holder with public fields and no methods: products starts as an empty list and every other
 * field null. Each end and verify time has a plain field and a WithGrace field beside it, all as
 * ZonedDateTime.
 */
package com.raldefen.license.common.license;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A user licence as issued by the licence server (the decrypted content of the licence file).
 */
public class UserLicense {
    public String licenseKey;
    public String licenseVersion;
    public LicenseType licenseType;
    public List<LicensedProduct> products = new ArrayList<>();
    public UserLicenseContact licensedTo;
    public UserLicenseContact activatedTo;
    public ZonedDateTime endAt;
    public ZonedDateTime endAtWithGrace;
    public ZonedDateTime renewsAt;
    public ZonedDateTime verifyAt;
    public ZonedDateTime verifyAtWithGrace;
    public String message;
}
