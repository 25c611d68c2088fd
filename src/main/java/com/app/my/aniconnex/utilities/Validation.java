/*
 * Static checks on user text: trimmed length bounds, a profanity regex, an email format and a
 * special-character scan. inputInvalidMessage runs the same tests as isInputValid but names the
 * first failure, or returns an empty string.
 */
package com.app.my.aniconnex.utilities;

public class Validation {
    /**
     * String.matches needs the whole input to match, so the bare words reject only an input that
     * is exactly that word, while the two alternatives wrapped in .* reject the word anywhere in
     * the text.
     */
    public static String inappropriateWordPattern = ".*fuck.*|dick|pussy|shit|penis|sex|bitch|retard|retards|.*asshole.*";
    /**
     * Bounds are inclusive and counted after trimming: with 3 to 10, " abc " passes at length 3. A
     * null input throws at trim.
     */
    public static boolean isInputValid(String inputValue, int minCharacterLength, int maxCharacterLength) {
        return inputValue.trim().length() >= minCharacterLength &&
                inputValue.trim().length() <= maxCharacterLength &&
                !inputValue.trim().toLowerCase().matches(inappropriateWordPattern);
    }

    public static boolean isEmailValid(String emailAddress) {
        String EMAIL_REGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return emailAddress.matches(EMAIL_REGEX);
    }

    public static boolean containSpecialCharacter(String username) {
        boolean result = false;
        // Each character is tested against this string wrapped in square brackets as a
        // one-character class, so it must stay valid inside brackets. "ab_c" returns true when it
        // reaches '_'.
        String specialCharacters = "-/@#$%^&_+=()!~.,\\[\\]}{':;|`\"&*><?\\\\";
        for (int i = 0; i < username.length(); i++) {
            String c = String.valueOf(username.charAt(i));
            if (c.matches("[" + specialCharacters + "]")) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * An allowed empty input returns before the length checks, so the minimum does not apply to
     * it.
     */
    public static String inputInvalidMessage(String fieldName, String inputValue, boolean canBeEmpty, int minCharacterLength, int maxCharacterLength) {
        String message = "";

        // Not empty
        if (inputValue.trim().isEmpty() && !canBeEmpty)
            message = fieldName + " cannot be empty";

            // Empty input that may be empty passes
        else if (inputValue.trim().isEmpty())
            message = "";

            // No inappropriate language
        else if (inputValue.trim().toLowerCase().matches(inappropriateWordPattern))
            message = fieldName + " contain inappropriate words";

            // No lower than minimum characters
        else if (inputValue.trim().length() < minCharacterLength)
            message = fieldName + " have to be at least " + minCharacterLength + " characters";

            // No more than maximum characters
        else if (inputValue.trim().length() > maxCharacterLength)
            message = fieldName + " cannot be over " + maxCharacterLength + " characters";

        return message;
    }
}
