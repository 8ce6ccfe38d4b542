/*
 * Tests that RandomGenerator draws from the Random it is given, by replaying the same seed in a
 * second Random and predicting each draw, and that it refuses empty or inverted inputs.
 */
package si.elmevo.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class RandomGeneratorTest {

    @Test
    void seededDrawsFollowTheRandom() {
        RandomGenerator generator = new RandomGenerator(new Random(42));
        Random expected = new Random(42);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            // Each character comes from one nextInt call over the alphabet length, taken in order.
            text.append("abc".charAt(expected.nextInt(3)));
        }
        assertEquals(text.toString(), generator.generateString(20, "abc"));
        for (int i = 0; i < 50; i++) {
            // half-open range [5, 8)
            assertEquals(5 + expected.nextInt(3), generator.generateInt(5, 8));
        }
        List<String> list = List.of("x", "y", "z");
        // pickRandom uses one nextInt call over the list size.
        assertEquals(list.get(expected.nextInt(3)), generator.pickRandom(list));
    }

    @Test
    void invalidArgumentsAreRejected() {
        RandomGenerator generator = new RandomGenerator(new Random(1));
        // A minimum above the maximum is refused.
        assertThrows(IllegalArgumentException.class, () -> generator.generateInt(8, 5));
        assertThrows(IllegalArgumentException.class, () -> generator.generateString(3, ""));
        // There is nothing to pick from an empty list.
        assertThrows(IllegalArgumentException.class, () -> generator.pickRandom(List.of()));
    }

    @Test
    void wideByteRangeFollowsTheRandom() {
        RandomGenerator generator = new RandomGenerator(new Random(42));
        Random expected = new Random(42);
        // The span from -100 to 100 is 200, so the result is one nextInt(200) added to -100, with
        // the maximum excluded.
        assertEquals(-100 + expected.nextInt(200), generator.generateByte((byte) -100, (byte) 100));
    }
}
