/*
 * Builds random passwords under length and character-class rules read from properties when an
 * instance is created. The constructor records one character set per required class and counts
 * those sets. generatePassword picks a length, places one character from each required set first,
 * then fills the rest from letters and digits.
 */
package com.calsator.util;

import java.security.SecureRandom;
import java.util.ArrayList;

public class PasswordGenerator {
    private int minimumLength;

    private int maximumLength;
    private boolean reqireLowerCase;
    private boolean reqireUpperCase;
    private boolean reqireNumber;
    private boolean requireSymbol;

    private int preAllocatedCharacters;

    private ArrayList<String> requiredCharacters;

    public PasswordGenerator() {
        preAllocatedCharacters = 0;
        requiredCharacters = new ArrayList<>();

        // Integer.parseInt throws if either length property is missing or not numeric, so
        // construction fails. Boolean.valueOf yields false for a missing flag.
        maximumLength = Integer.parseInt(PropertiesRegistry.getPropertyForKey(Constants.PASS.MAX_CHAR));
        minimumLength = Integer.parseInt(PropertiesRegistry.getPropertyForKey(Constants.PASS.MIN_CHAR));

        reqireLowerCase = Boolean.valueOf(PropertiesRegistry.getPropertyForKey(Constants.PASS.REQ_LOWER));
        reqireUpperCase = Boolean.valueOf(PropertiesRegistry.getPropertyForKey(Constants.PASS.REQ_UPPER));
        reqireNumber = Boolean.valueOf(PropertiesRegistry.getPropertyForKey(Constants.PASS.REQ_NUMBER));
        requireSymbol = Boolean.valueOf(PropertiesRegistry.getPropertyForKey(Constants.PASS.REQ_SYMBOL));

        if(reqireUpperCase){
            preAllocatedCharacters++;
            requiredCharacters.add("QWERTYUIOPASDFGHJKLZXCVBNM");
        }

        if(reqireLowerCase){
            preAllocatedCharacters++;
            requiredCharacters.add("qwertyuiopasdfghjklzxcvbnm");
        }

        if (reqireNumber){
            preAllocatedCharacters++;
            requiredCharacters.add("1234567890");
        }

        if (requireSymbol){
            preAllocatedCharacters++;
            requiredCharacters.add("!@#.$%^&*_-");
        }
    }

    public String generatePassword() {
        SecureRandom rand = new SecureRandom();
        // The length is uniform from minimum to maximum inclusive: with 8 and 12, nextInt(5) gives
        // 0 to 4, so 8 to 12 characters. A maximum below the minimum makes nextInt throw.
        int pwLength = minimumLength + rand.nextInt((maximumLength - minimumLength) + 1);
        // With all four classes required and a length of 8, four characters are filled at random.
        // If the length is below the required count, this goes negative, the fill loop does
        // nothing, and the password is as long as the required count.
        int randomCharacterCount = pwLength - preAllocatedCharacters;

        StringBuilder sb = new StringBuilder();

        for(String requiredCharacterSet: requiredCharacters){
            sb.append(addRandomCharacters(1, requiredCharacterSet, rand));
        }

        // The fill set has no symbols, so symbols appear only through the required symbol set.
        sb.append(addRandomCharacters(randomCharacterCount, "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm1234567890", rand));

        return sb.toString();
    }

    private String addRandomCharacters(int numCharacters, String characterSet, SecureRandom rand){
        StringBuilder requiredChar = new StringBuilder();

        for(int i=0; i<numCharacters; i++) {
            int randCharIndex = rand.nextInt(characterSet.length());
            requiredChar.append(characterSet.charAt(randCharIndex));
        }

        return requiredChar.toString();
    }
}
