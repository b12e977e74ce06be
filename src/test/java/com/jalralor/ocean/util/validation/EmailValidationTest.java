/*
 * Checks that isValidEmailAddress accepts single addresses, comma or semicolon lists, and "Name
 * <address>" forms, and rejects null, empty input, empty list entries, text after a bracketed
 * address, and domains with a five-letter final label or no dot.
 */
package com.jalralor.ocean.util.validation;

import static com.jalralor.ocean.util.validation.EmailValidation.isValidEmailAddress;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EmailValidationTest {

    @Test
    void acceptsSingleAddressesListsAndNamedForms() {
        assertTrue(isValidEmailAddress("ann@example.com"));
        assertTrue(isValidEmailAddress("ann@example.com,bob@example.org"));
        assertTrue(isValidEmailAddress("Ann <ann@example.com>; bob@example.org"));
    }

    @Test
    void rejectsMissingEmptyAndMalformedAddresses() {
        assertFalse(isValidEmailAddress(null));
        assertFalse(isValidEmailAddress(""));
        // Two adjacent commas leave an empty entry, which fails the whole list.
        assertFalse(isValidEmailAddress("a@b.com,,c@d.com"));
        assertFalse(isValidEmailAddress("Ann <ann@example.com> x"));
        assertFalse(isValidEmailAddress("ann@example.abcde"));
        assertFalse(isValidEmailAddress("ann@example"));
    }
}
