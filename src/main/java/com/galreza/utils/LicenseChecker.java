/*
 * Checks at runtime that a signed license is present and currently in force.
 * checkLicenseCredentials reads the classpath resource license.out, loads the key-ring resource
 * pubring.gpg together with the embedded digest, and hands the encoded license to the License
 * object. It then runs the date check, which reads that object's issueDate and expiryDate features
 * and so depends on the lic field set just before. Every failure reaches the caller as a
 * LicenseException.
 */
package com.galreza.utils;

import com.verhas.licensor.License;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.bouncycastle.openpgp.PGPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LicenseChecker {

    private static final Logger logger = LoggerFactory.getLogger("");
    /**
     * Byte array passed along when the key-ring resource is loaded; it is not used anywhere else
     * here.
     */
    byte[] digest = {-86, 40, -54, -63, 109, 109, -63, -91, -106, 74, -96, 100, 21, -29, 65, -84, -97,
        -8, 99, -35, 25, 34, 112, 103, 55, -98, 31, -77, 69, 9, 36, 13, 67, -91,
        -19, -67, 28, 46, -87, 62, 39, 97, -14, 20, -123, -44, 78, -101, -19, -128,
        -108, -126, -49, 26, -115, -49, 77, 49, -72, -70, -125, -15, 102, -20};
    private License lic;

    public void checkLicenseCredentials() throws LicenseException {
        try {
            InputStream resourceInputStream = getClass().getClassLoader().getResourceAsStream("license.out");
            // A missing resource fails before any key material is loaded.
            if (resourceInputStream == null) {
                throw new LicenseException("License file is not found. Please contact info@vendor.example to obtain one.");
            }

            lic = new License();
            lic.loadKeyRingFromResource("pubring.gpg", digest);
            lic.setLicenseEncoded(resourceInputStream);
            checkLicenseDateValidity();
        } catch (IOException | PGPException e) {
            logger.error("Error occured while loading license resources: " + e.getLocalizedMessage(), e);
            throw new LicenseException(e);
        }
    }

    private void checkLicenseDateValidity() throws LicenseException {
        try {            
            Date issueDate = DateUtilities.getParsedDate(lic.getFeature("issueDate"), DateUtilities.SDF_LONG_GB);
            Date today = DateUtilities.getDate(new Date());
            
            // Both features are parsed as yyyy-MM-dd at midnight, and today is cut to midnight. So
            // the license passes on its issue day and still on its expiry day, while a clock set
            // before the issue day is rejected.
            if (today.before(issueDate)) {
                throw new LicenseException("Your license issue date is too late, probably system time is tempered. Please contact info@vendor.example to obtain a new one.");
            }
            
            Date validDate = DateUtilities.getParsedDate(lic.getFeature("expiryDate"), DateUtilities.SDF_LONG_GB);
            
            if (today.after(validDate)) {
                throw new LicenseException("Your license has expired. Please contact info@vendor.example to extend it.");
            }
            logger.info("Valid license -- continue ");
        } catch (LicenseException e) {
            throw e;
        }catch (Exception e) {

            logger.error("Error occured while checking license validity: " + e.getLocalizedMessage(), e);
            throw new LicenseException(e);
        }
    }
}
