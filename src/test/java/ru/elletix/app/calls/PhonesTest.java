/*
 * Checks Phones: five writings of one Russian mobile give the same 11-digit key, which norm leaves
 * unchanged when applied again. pretty and tail agree on it, a foreign number keeps its own code,
 * and hidden, USSD, short or word inputs give null.
 */
package ru.elletix.app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PhonesTest {
    @Test
    public void everyWrittenFormOfANumberGivesOneKey() {
        for (String s : new String[] { "+7 (912) 345-67-89", "8 912 345 67 89", "9123456789", "79123456789",
                "0079123456789" }) {
            assertEquals(s, "79123456789", Phones.norm(s));
            assertEquals("79123456789", Phones.norm(Phones.norm(s)));
            assertEquals("+7 912 345-67-89", Phones.pretty(s));
            assertEquals("9123456789", Phones.tail(s));
        }
        assertEquals("380501234567", Phones.norm("+380 50 123-45-67"));
        assertEquals("+380501234567", Phones.pretty("380501234567"));
        // hidden callers, USSD, short service numbers and words are no client numbers
        for (String s : new String[] { null, "", "-2", "*100#", "900", "Скрытый номер", "+7912" })
            assertNull(s, Phones.norm(s));
        // pretty returns input that is not a number unchanged.
        assertEquals("Скрытый номер", Phones.pretty("Скрытый номер"));
    }
}
