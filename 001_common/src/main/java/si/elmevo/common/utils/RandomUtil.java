/*
 * Holds one shared RandomGenerator backed by a SecureRandom, created when the class loads.
 */
package si.elmevo.common.utils;

import java.security.SecureRandom;

public final class RandomUtil {

    private static final RandomGenerator RANDOM_GENERATOR = new RandomGenerator(new SecureRandom());

    private RandomUtil() {
    }

    public static RandomGenerator getRandomGenerator() {
        return RANDOM_GENERATOR;
    }
}
