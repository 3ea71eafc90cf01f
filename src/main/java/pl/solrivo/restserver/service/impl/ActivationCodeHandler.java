/*
 * Turns a user's activation input into a MAC address or a custom string, depending on the
 * activation method held in the user's ACTIVATION_METHOD feature. getMacAddress sorts the trimmed
 * input into one of three classes: a MAC, an activation code, or anything else. It accepts the
 * input only if the user's method allows that class. An activation code is decoded by the
 * generator; its first 12 characters are the MAC and the next two a hex checksum. The code is
 * accepted only if re-encoding that MAC and checksum reproduces the exact input.
 */
package pl.solrivo.restserver.service.impl;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Component;

import pl.solrivo.codegenerator.GCActivationCodeGenerator;
import pl.solrivo.hm.WebViewer.shared.model.UserFeatureCode;
import pl.solrivo.restserver.db.main.UserEntity;
import pl.solrivo.restserver.rest.validator.ActivationCodeValidator;
import pl.solrivo.restserver.rest.validator.MacAddressValidator;
import pl.solrivo.restserver.service.ProductManagementService;

@Component
public class ActivationCodeHandler {

        private static Logger log = Logger.getLogger(ActivationCodeHandler.class);

        /**
         * These validators decide which input class getMacAddress is handling. The MAC test runs
         * first, so input that passes both validators is treated as a MAC.
         */
        private MacAddressValidator macAddressValidator;
        private ActivationCodeValidator activationCodeValidator;

        /**
         * Decodes activation codes, and regenerates them from a MAC and checksum so they can be
         * verified.
         */
        private GCActivationCodeGenerator activationCodeGenerator;

        private ProductManagementService productManagementService;

        /**
         * Decides which input classes getMacAddress accepts. MAC input is accepted under MAC,
         * MAC_OR_CODE and ANY. Codes are accepted under CODE, MAC_OR_CODE and ANY. Other strings
         * are accepted under CUSTOM_CODE and ANY.
         */
        private enum ActivationMethod {
            MAC,        // kod aktywacyjny - adres MAC
            CODE,       // kod aktywacyjny
            MAC_OR_CODE,    // adres MAC lub kod aktywacyjny
            CUSTOM_CODE,
            ANY,        //dowolny z powyzszych
        }

        @Autowired
        @Required
        public void setMacAddressValidator(MacAddressValidator macAddressValidator) {
            this.macAddressValidator = macAddressValidator;
        }

        @Autowired
        @Required
        public void setActivationCodeValidator(ActivationCodeValidator activationCodeValidator) {
            this.activationCodeValidator = activationCodeValidator;
        }

        @Autowired
        @Required
        public void setActivationCodeGenerator(GCActivationCodeGenerator activationCodeGenerator) {
            this.activationCodeGenerator = activationCodeGenerator;
        }

        @Autowired
        @Required
        public void setProductManagementService(ProductManagementService productManagementService) {
            this.productManagementService = productManagementService;
        }

        public String getMacAddress(UserEntity user, String activationCode) {
            // Null or empty input returns null before the user's setting is read. Whitespace-only
            // input gets past this check and is trimmed to empty below.
            if (activationCode == null || activationCode.isEmpty()) {
                return null;
            }
            // pobierz ustawienia aktywacji dla programu uzytkownika
            ActivationMethod activationMethod = getActivationMethod(user);
            // oczysc ciag
            activationCode = activationCode.trim();

            if (isMacAddress(activationCode)) {
                // jezeli przekazywany ciag jest adresem MAC
                switch (activationMethod) {
                    case MAC:
                    case MAC_OR_CODE:
                    case ANY:
                        // Example: "00-1a-2b-3c-4d-5e" under MAC_OR_CODE is returned as
                        // "00:1A:2B:3C:4D:5E". formatMacAddress gives null when the string without
                        // separators is not 12 characters long.
                        return formatMacAddress(activationCode);
                    default:
                        break;
                }
            } else if (isActivationCode(activationCode)) {
                // jezeli przekazywany kod aktywacyjny
                switch (activationMethod) {
                    case MAC_OR_CODE:
                    case ANY:
                    case CODE:
                        // jezeli metoda aktywacji ustawiona to jest MAC_OR_CODE, ANY lub CODE
                        if (verifyActivationCode(activationCode)) {
                            String decodedCode = activationCodeGenerator.decodeCode(activationCode);
                            return extractMacFromActivationCode(decodedCode);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                //falback - dowolny ciag
                switch (activationMethod) {
                    case ANY:
                    case CUSTOM_CODE:
                        // Custom strings are returned only trimmed, with no formatting or
                        // validation.
                        return activationCode;
                    default:
                        break;
                }
            }

            // Reached when the user's method does not allow the input's class, or when a code
            // fails verification.
            log.debug("don't know how to handle activation code: " + activationCode);
            return null;
        }

        public boolean isMacAddress(String code) {
            return macAddressValidator.validate(code);
        }

        public boolean isActivationCode(String code) {
            return activationCodeValidator.validate(code);
        }

        /**
         * Verifies by round trip: decode the code, split it into MAC and checksum, regenerate a
         * code with the checksum as a decimal string, and require exact equality with the input.
         * Example: if characters 12 and 13 of the decoded form are "0A", the checksum is 10 and
         * generateCode receives "10".
         */
        private boolean verifyActivationCode(String activationCode) {
            String decodedCode = activationCodeGenerator.decodeCode(activationCode);
            if (decodedCode == null) {
                return false;
            }
            String mac = extractMacFromActivationCode(decodedCode);
            Integer checksum = getChecksum(decodedCode);
            if (mac == null || checksum == null) {
                return false;
            }
            String generatedActivationCode = activationCodeGenerator.generateCode(mac, checksum.toString());
            if (!activationCode.equals(generatedActivationCode)) {
                return false;
            }
            return true;

        }

        private String extractMacFromActivationCode(String decodedCode) {
            // Needs at least 12 characters after trimming. The first 12 are reformatted as a
            // colon-separated upper-case MAC, or give null if removing ':' and '-' leaves fewer
            // than 12.
            if (decodedCode == null || decodedCode.trim().length() < 12) {
                return null;
            }
            decodedCode = decodedCode.substring(0, 12);
            return formatMacAddress(decodedCode);

        }

        private String extractCheckSumFromActivationCode(String decodedCode) {
            // The checksum sits at indexes 12 and 13, so at least 14 characters are required after
            // trimming.
            if (decodedCode == null || decodedCode.trim().length() < 14) {
                return null;
            }
            decodedCode = decodedCode.substring(12, 14);
            return decodedCode;
        }

        String formatMacAddress(String userMac) {
            if (userMac == null) {
                return null;
            }
            // Only ':' and '-' are removed. Any other separator or a space leaves a length other
            // than 12, which gives null.
            userMac = userMac.replaceAll("[:-]", "");
            if (userMac.length() != 12) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(userMac.substring(0, 2)).append(":");
            sb.append(userMac.substring(2, 4)).append(":");
            sb.append(userMac.substring(4, 6)).append(":");
            sb.append(userMac.substring(6, 8)).append(":");
            sb.append(userMac.substring(8, 10)).append(":");
            sb.append(userMac.substring(10, 12));
            return sb.toString().toUpperCase();
        }

        private Integer getChecksum(String decodedCode) {
            String checkSum = extractCheckSumFromActivationCode(decodedCode);
            if (checkSum == null) {
                return null;
            }
            // Parsed as hexadecimal, so "FF" gives 255. Non-hex characters make Integer.parseInt
            // throw NumberFormatException, which is not caught here.
            return Integer.parseInt(checkSum, 16);
        }

        private ActivationMethod getActivationMethod(UserEntity user) {
            // A missing feature value, or one matching none of the four names (after trimming,
            // ignoring case), falls back to ANY, which accepts every input class.
            String settting = productManagementService.getUserFeatureValue(user.getId(), UserFeatureCode.ACTIVATION_METHOD);
            if (settting == null) {
                return ActivationMethod.ANY;
            }

            if (settting.trim().equalsIgnoreCase("MAC")) {
                return ActivationMethod.MAC;
            }
            if (settting.trim().equalsIgnoreCase("CODE")) {
                return ActivationMethod.CODE;
            }
            if (settting.trim().equalsIgnoreCase("MAC_OR_CODE")) {
                return ActivationMethod.MAC_OR_CODE;
            }
            if (settting.trim().equalsIgnoreCase("CUSTOM_CODE")) {
                return ActivationMethod.CUSTOM_CODE;
            }
            return ActivationMethod.ANY;
        }

        public String getActivationCode(String mac) {
            // getChecksum reads the checksum from characters 12 and 13 of mac as hex, and the
            // generator receives it in decimal.
            return activationCodeGenerator.generateCode(mac, getChecksum(mac).toString());
        }
}
