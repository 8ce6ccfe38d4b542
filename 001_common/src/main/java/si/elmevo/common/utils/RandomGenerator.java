/*
 * Wraps one java.util.Random to produce random primitives, arrays, strings, element picks and
 * in-place shuffles. Every draw from the generator happens inside a synchronized block on that
 * Random, so one instance can be shared between threads, and a Random passed to the second
 * constructor also serves as the lock. The two-argument range methods check the bounds, draw an
 * offset below maxValue - minValue from the single-bound int or long method, and add that offset
 * to minValue. The pick and shuffle helpers choose every index through generateInt(size), so how
 * even their choices are depends on Random.nextInt(bound).
 */
package si.elmevo.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public class RandomGenerator {

    /**
     * Pool for generateString(int): 26 upper-case letters, 26 lower-case letters and 10 digits, 62
     * entries in all, so each output character is any one entry with chance 1/62.
     */
    private static final char[] ALFA_NUM_CHARS = ("ABCDEFGHIJLKMNOPQRSTUVWXZYabcdefghijlkmnopqrstuvwxzy0123456789").toCharArray();

    /**
     * Shared generator and lock object, never reassigned after construction; every method that
     * draws from it holds its monitor while doing so, so draws from different threads are
     * serialized.
     */
    private final Random random;

    public RandomGenerator() {
        this.random = new Random();
    }

    /**
     * Lets callers supply their own Random, for example a seeded one, so that the same sequence of
     * calls returns the same values; anything else that locks this Random contends for the same
     * monitor.
     */
    public RandomGenerator(final Random random) {
        this.random = random;
    }

    public byte generateByte() {
        synchronized (this.random) {
            // nextInt(255) yields 0..254, and the cast wraps 128..254 onto -128..-2; for example
            // 200 becomes -56.
            final int raw = this.random.nextInt(255);
            return (byte) raw;
        }
    }

    public byte generatePositiveByte() {
        // Bound 127 makes nextInt return 0..126, and none of those values change when cast to
        // byte.
        return generateByte((byte) 127);
    }

    public byte generateByte(final byte maxValue) {
        synchronized (this.random) {
            // Random.nextInt rejects a bound of zero or less with IllegalArgumentException, so
            // maxValue must be 1..127; the result is then 0..maxValue-1.
            final int raw = this.random.nextInt(maxValue);
            return (byte) raw;
        }
    }

    public byte generateByte(final byte minValue, final byte maxValue) {
        if (maxValue < minValue) {
            throw new IllegalArgumentException("Maximum value can not be lower that minimum value");
        }

        // The difference is kept as an int so that wide ranges stay positive.
        final int ret = generateInt(maxValue - minValue);
        // For minValue -10 and maxValue 100 the offset is 0..109, giving -10..99; equal bounds
        // pass 0 to generateInt, which throws IllegalArgumentException.
        return (byte) (minValue + ret);
    }

    public short generateShort() {
        synchronized (this.random) {
            // nextInt(65535) yields 0..65534, and the cast wraps 32768..65534 onto negative
            // shorts; for example 40000 becomes -25536.
            final int raw = this.random.nextInt(65535);
            return (short) raw;
        }
    }

    public short generatePositiveShort() {
        // Bound 32767 keeps every draw in 0..32766, so the cast never turns it negative.
        return generateShort((short) 32767);
    }

    public short generateShort(final short maxValue) {
        synchronized (this.random) {
            // maxValue must be 1..32767, because nextInt throws IllegalArgumentException for
            // bounds of zero or less.
            final int raw = this.random.nextInt(maxValue);
            return (short) raw;
        }
    }

    public short generateShort(final short minValue, final short maxValue) {
        if (maxValue < minValue) {
            throw new IllegalArgumentException("Maximum value can not be lower that minimum value");
        }

        // The full short span, -32768 to 32767, gives a difference of 65535, which still fits in
        // the int bound; equal bounds throw as in the byte version.
        final int ret = generateInt(maxValue - minValue);
        return (short) (minValue + ret);
    }

    public int generateInt() {
        synchronized (this.random) {
            return this.random.nextInt();
        }
    }

    public int generatePositiveInt() {
        // Result is 0..Integer.MAX_VALUE-1.
        return generateInt(Integer.MAX_VALUE);
    }

    public int generateInt(final int maxValue) {
        synchronized (this.random) {
            // maxValue must be positive; nextInt throws IllegalArgumentException otherwise.
            return this.random.nextInt(maxValue);
        }
    }

    public int generateInt(final int minValue, final int maxValue) {
        if (maxValue < minValue) {
            throw new IllegalArgumentException("Maximum value can not be lower that minimum value");
        }

        // When maxValue - minValue exceeds Integer.MAX_VALUE it wraps negative, for example
        // minValue Integer.MIN_VALUE and maxValue 0 give Integer.MIN_VALUE, and nextInt then
        // throws IllegalArgumentException; equal bounds also throw.
        final int ret = generateInt(maxValue - minValue);
        return minValue + ret;
    }

    public long generateLong() {
        synchronized (this.random) {
            return this.random.nextLong();
        }
    }

    public long generatePositiveLong() {
        // Positive bound, so the rejection loop runs and the result is 0..Long.MAX_VALUE-1.
        return generateLong(Long.MAX_VALUE);
    }

    /**
     * A positive bound gives a uniform value in 0..maxValue-1. Zero or negative bounds scale one
     * float draw in [0,1) to the bound, so no exception is thrown; zero always yields 0.
     */
    public long generateLong(final long maxValue) {
        /*
         * Random.nextInt() has an int bound, so positive bounds draw non-negative longs and reject the
         * uneven tail; other bounds are scaled from nextFloat()
         */

        synchronized (this.random) {
            if (maxValue <= 0) {
                // The long bound is converted to float before multiplying; for maxValue -10 and a
                // draw of 0.35, -3.5 floors to -4, so results fall in maxValue..0.
                return (long) Math.floor(maxValue * this.random.nextFloat());
            }
            long bits;
            long val;
            // bits - val is the first value of the run of maxValue numbers holding bits; adding
            // maxValue - 1 overflows negative only when that run passes Long.MAX_VALUE, and such
            // draws are retried so each remainder is equally likely. For maxValue 10, bits
            // Long.MAX_VALUE ending ...807 gives val 7, and ...800 + 9 overflows, so it is
            // redrawn.
            do {
                // The unsigned shift clears the sign bit, giving 0..Long.MAX_VALUE, so the
                // remainder below is never negative.
                bits = this.random.nextLong() >>> 1;
                val = bits % maxValue;
            } while (bits - val + (maxValue - 1) < 0);
            return val;
        }
    }

    public long generateLong(final long minValue, final long maxValue) {
        if (maxValue < minValue) {
            throw new IllegalArgumentException("Maximum value can not be lower that minimum value");
        }

        // Equal bounds pass 0, which returns 0 and therefore minValue. A difference that overflows
        // long wraps negative, so it takes the float branch of generateLong instead of throwing.
        final long ret = generateLong(maxValue - minValue);
        return minValue + ret;
    }

    public float generateZeroToOneFloat() {
        synchronized (this.random) {
            // Value in [0, 1).
            return this.random.nextFloat();
        }
    }

    public float generateFloat() {
        final boolean negative;
        final float ret;
        // Both draws are taken under one lock so they are consecutive with respect to this
        // object's other methods; the scaling below touches no shared state.
        synchronized (this.random) {
            negative = this.random.nextBoolean();
            ret = this.random.nextFloat();
        }

        // Magnitude is nextFloat times Float.MAX_VALUE, so results fall strictly between
        // -Float.MAX_VALUE and Float.MAX_VALUE; a zero draw on the negative branch gives -0.0f.
        if (negative) {
            return -ret * Float.MAX_VALUE;
        } else {
            return ret * Float.MAX_VALUE;
        }
    }

    public float generatePositiveFloat() {
        // Result is in [0, Float.MAX_VALUE).
        return generateFloat(Float.MAX_VALUE);
    }

    public float generateFloat(final float maxValue) {
        synchronized (this.random) {
            // maxValue is not checked: a negative bound gives values in (maxValue, 0] and zero
            // always gives 0.
            final float ret = this.random.nextFloat();
            return ret * maxValue;
        }
    }

    public float generateFloat(final float minValue, final float maxValue) {
        if (maxValue < minValue) {
            throw new IllegalArgumentException("Maximum value can not be lower that minimum value");
        }

        // If maxValue - minValue overflows to infinity, for example -Float.MAX_VALUE to
        // Float.MAX_VALUE, the scaled draw is infinite, or NaN when the draw is 0; equal bounds
        // return minValue.
        final float ret = generateFloat(maxValue - minValue);
        return minValue + ret;
    }

    public double generateZeroToOneDouble() {
        synchronized (this.random) {
            return this.random.nextDouble();
        }
    }

    public double generateDouble() {
        final boolean negative;
        final double ret;

        // Same pairing as generateFloat: the sign and the magnitude are drawn together under the
        // lock.
        synchronized (this.random) {
            negative = this.random.nextBoolean();
            ret = this.random.nextDouble();
        }

        // Results lie strictly between -Double.MAX_VALUE and Double.MAX_VALUE.
        if (negative) {
            return -ret * Double.MAX_VALUE;
        } else {
            return ret * Double.MAX_VALUE;
        }
    }

    public double generatePositiveDouble() {
        return generateDouble(Double.MAX_VALUE);
    }

    public double generateDouble(final double maxValue) {
        synchronized (this.random) {
            // No check on maxValue; a negative bound gives (maxValue, 0].
            final double ret = this.random.nextDouble();
            return ret * maxValue;
        }
    }

    public double generateDouble(final double minValue, final double maxValue) {
        if (maxValue < minValue) {
            throw new IllegalArgumentException("Maximum value can not be lower that minimum value");
        }

        // A difference beyond Double.MAX_VALUE becomes infinity, as in the float version.
        final double ret = generateDouble(maxValue - minValue);
        return minValue + ret;
    }

    public boolean generateBoolean() {
        synchronized (this.random) {
            return this.random.nextBoolean();
        }
    }

    public byte[] generateByteArray(final int len) {
        // A negative len throws NegativeArraySizeException; zero returns an empty array.
        final byte[] ret = new byte[len];
        for (int i = 0; i < len; ++i) {
            // Each element takes the lock separately, so draws by other threads can interleave
            // between elements.
            ret[i] = generateByte();
        }

        return ret;
    }

    public short[] generateShortArray(final int len) {
        final short[] ret = new short[len];
        for (int i = 0; i < len; ++i) {
            ret[i] = generateShort();
        }

        return ret;
    }

    public int[] generateIntArray(final int len) {
        final int[] ret = new int[len];
        for (int i = 0; i < len; ++i) {
            ret[i] = generateInt();
        }

        return ret;
    }

    public long[] generateLongArray(final int len) {
        final long[] ret = new long[len];
        for (int i = 0; i < len; ++i) {
            ret[i] = generateLong();
        }

        return ret;
    }

    public float[] generateFloatArray(final int len) {
        final float[] ret = new float[len];
        for (int i = 0; i < len; ++i) {
            ret[i] = generateFloat();
        }

        return ret;
    }

    public double[] generateDoubleArray(final int len) {
        final double[] ret = new double[len];
        for (int i = 0; i < len; ++i) {
            ret[i] = generateDouble();
        }

        return ret;
    }

    public String generateString(final int len) {
        // Uses the 62-character pool; a len of zero or less returns an empty string.
        return generateString(len, ALFA_NUM_CHARS);
    }

    public String generateString(final int len, final String chars) {
        // Empty input must be rejected here, since generateInt(0) would throw an
        // IllegalArgumentException with a less useful message.
        if (StringUtil.isEmpty(chars)) {
            throw new IllegalArgumentException("Provided chars are empty");
        }

        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            // Index is uniform over the string, so repeated characters are weighted; with chars
            // "aab" each position is 'a' with chance 2/3.
            text.append(chars.charAt(generateInt(chars.length())));
        }

        return text.toString();
    }

    public String generateString(final int len, final char[] chars) {
        if (chars == null || chars.length == 0) {
            throw new IllegalArgumentException("Provided chars are empty");
        }

        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < len; ++i) {
            // Same weighting rule as the String overload: duplicates in chars raise their chance.
            text.append(chars[generateInt(chars.length)]);
        }

        return text.toString();
    }

    public byte pickRandomByte(final byte[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("Provided array is empty");
        }

        // generateInt(length) gives an index in 0..length-1, so every position is equally likely.
        return array[generateInt(array.length)];
    }

    public byte pickRandomByte(final List<Byte> list) {
        if (CollectionUtil.isEmpty(list)) {
            throw new IllegalArgumentException("Provided list is empty");
        }

        // The boxed element is unboxed to byte, so a null element throws NullPointerException.
        return list.get(generateInt(list.size()));
    }

    public byte pickRandomByte(final Collection<Byte> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            throw new IllegalArgumentException("Provided collection is empty");
        }

        // Position is chosen before iterating, so size() must match what the iterator yields.
        final int pos = generateInt(collection.size());

        int n = 0;
        // Walks the iterator up to pos, taking time in proportion to pos; for collections without
        // a defined order, which element sits at a position follows their iteration order.
        for (final Byte b : collection) {
            if (n == pos) {
                return b;
            }

            n++;
        }

        // Reached only if iteration yields fewer than size() elements.
        throw new IllegalStateException("Error while picking random item");
    }

    public short pickRandomShort(final short[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("Provided array is empty");
        }

        return array[generateInt(array.length)];
    }

    public short pickRandomShort(final List<Short> list) {
        if (CollectionUtil.isEmpty(list)) {
            throw new IllegalArgumentException("Provided list is empty");
        }

        // As with bytes, a null element fails on unboxing.
        return list.get(generateInt(list.size()));
    }

    public short pickRandomShort(final Collection<Short> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            throw new IllegalArgumentException("Provided collection is empty");
        }

        // Same positional walk as pickRandomByte(Collection).
        final int pos = generateInt(collection.size());

        int n = 0;
        for (final Short b : collection) {
            if (n == pos) {
                return b;
            }

            n++;
        }

        throw new IllegalStateException("Error while picking random item");
    }

    public int pickRandomInt(final int[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("Provided array is empty");
        }

        return array[generateInt(array.length)];
    }

    public int pickRandomInt(final List<Integer> list) {
        if (CollectionUtil.isEmpty(list)) {
            throw new IllegalArgumentException("Provided list is empty");
        }

        return list.get(generateInt(list.size()));
    }

    public int pickRandomInt(final Collection<Integer> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            throw new IllegalArgumentException("Provided collection is empty");
        }

        // Same positional walk; a null element at pos fails on unboxing to int.
        final int pos = generateInt(collection.size());

        int n = 0;
        for (final Integer b : collection) {
            if (n == pos) {
                return b;
            }

            n++;
        }

        throw new IllegalStateException("Error while picking random item");
    }

    public long pickRandomLong(final long[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("Provided array is empty");
        }

        return array[generateInt(array.length)];
    }

    public long pickRandomLong(final List<Long> list) {
        if (CollectionUtil.isEmpty(list)) {
            throw new IllegalArgumentException("Provided list is empty");
        }

        return list.get(generateInt(list.size()));
    }

    public long pickRandomLong(final Collection<Long> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            throw new IllegalArgumentException("Provided collection is empty");
        }

        // Index choice uses generateInt, so collections above Integer.MAX_VALUE elements cannot be
        // reached past that position.
        final int pos = generateInt(collection.size());

        int n = 0;
        for (final Long b : collection) {
            if (n == pos) {
                return b;
            }

            n++;
        }

        throw new IllegalStateException("Error while picking random item");
    }

    public float pickRandomFloat(final float[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("Provided array is empty");
        }

        return array[generateInt(array.length)];
    }

    public float pickRandomFloat(final List<Float> list) {
        if (CollectionUtil.isEmpty(list)) {
            throw new IllegalArgumentException("Provided list is empty");
        }

        return list.get(generateInt(list.size()));
    }

    public float pickRandomFloat(final Collection<Float> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            throw new IllegalArgumentException("Provided collection is empty");
        }

        final int pos = generateInt(collection.size());

        int n = 0;
        for (final Float b : collection) {
            if (n == pos) {
                return b;
            }

            n++;
        }

        throw new IllegalStateException("Error while picking random item");
    }

    public double pickRandomDouble(final double[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("Provided array is empty");
        }

        return array[generateInt(array.length)];
    }

    public double pickRandomDouble(final List<Double> list) {
        if (CollectionUtil.isEmpty(list)) {
            throw new IllegalArgumentException("Provided list is empty");
        }

        return list.get(generateInt(list.size()));
    }

    public double pickRandomDouble(final Collection<Double> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            throw new IllegalArgumentException("Provided collection is empty");
        }

        final int pos = generateInt(collection.size());

        int n = 0;
        for (final Double b : collection) {
            if (n == pos) {
                return b;
            }

            n++;
        }

        throw new IllegalStateException("Error while picking random item");
    }

    public char pickRandomChar(final char[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("Provided array is empty");
        }

        return array[generateInt(array.length)];
    }

    /**
     * The message says array although the input is a String; any text that StringUtil.isEmpty
     * reports empty is rejected.
     */
    public char pickRandomChar(final String text) {
        if (StringUtil.isEmpty(text)) {
            throw new IllegalArgumentException("Provided array is empty");
        }

        // Index in 0..length-1 of the UTF-16 chars, so each char unit is equally likely.
        return text.charAt(generateInt(text.length()));
    }

    public char pickRandomChar(final List<Character> list) {
        if (CollectionUtil.isEmpty(list)) {
            throw new IllegalArgumentException("Provided list is empty");
        }

        return list.get(generateInt(list.size()));
    }

    public char pickRandomChar(final Collection<Character> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            throw new IllegalArgumentException("Provided collection is empty");
        }

        final int pos = generateInt(collection.size());

        int n = 0;
        for (final Character b : collection) {
            if (n == pos) {
                return b;
            }

            n++;
        }

        throw new IllegalStateException("Error while picking random item");
    }

    /**
     * Unlike the primitive overloads, null elements are returned as is.
     */
    public <T> T pickRandom(final T[] array) {
        if (array == null || array.length == 0) {
            throw new IllegalArgumentException("Provided array is empty");
        }

        return array[generateInt(array.length)];
    }

    public <T> T pickRandom(final List<T> list) {
        if (CollectionUtil.isEmpty(list)) {
            throw new IllegalArgumentException("Provided list is empty");
        }

        return list.get(generateInt(list.size()));
    }

    public <T> T pickRandom(final Collection<T> collection) {
        if (CollectionUtil.isEmpty(collection)) {
            throw new IllegalArgumentException("Provided collection is empty");
        }

        final int pos = generateInt(collection.size());

        int n = 0;
        // The element at pos is returned directly, null included.
        for (final T b : collection) {
            if (n == pos) {
                return b;
            }

            n++;
        }

        throw new IllegalStateException("Error while picking random item");
    }

    public void randomizeArrayOrder(final byte[] array) {
        if (array == null || array.length == 0) {
            return;
        }

        // Elements are boxed into a resizable copy so they can be removed one at a time while the
        // original slots are overwritten.
        final List<Byte> copy = new ArrayList<>(array.length);
        for (int i = 0; i < array.length; ++i) {
            copy.add(array[i]);
        }

        for (int i = 0; i < array.length; ++i) {
            // Each slot takes a uniform pick from the remaining copy, so every ordering is equally
            // likely: for three elements the choices are 3, 2 and 1, giving six orders at 1/6
            // each. ArrayList.remove shifts later entries, so the cost grows with the square of
            // the length.
            array[i] = copy.remove(generateInt(copy.size()));
        }
    }

    public void randomizeArrayOrder(final short[] array) {
        if (array == null || array.length == 0) {
            return;
        }

        final List<Short> copy = new ArrayList<>(array.length);
        for (int i = 0; i < array.length; ++i) {
            copy.add(array[i]);
        }

        for (int i = 0; i < array.length; ++i) {
            array[i] = copy.remove(generateInt(copy.size()));
        }
    }

    public void randomizeArrayOrder(final int[] array) {
        if (array == null || array.length == 0) {
            return;
        }

        final List<Integer> copy = new ArrayList<>(array.length);
        for (int i = 0; i < array.length; ++i) {
            copy.add(array[i]);
        }

        for (int i = 0; i < array.length; ++i) {
            // The int argument selects List.remove(int index), not remove(Object), so this removes
            // by position even for Integer elements.
            array[i] = copy.remove(generateInt(copy.size()));
        }
    }

    public void randomizeArrayOrder(final long[] array) {
        if (array == null || array.length == 0) {
            return;
        }

        final List<Long> copy = new ArrayList<>(array.length);
        for (int i = 0; i < array.length; ++i) {
            copy.add(array[i]);
        }

        for (int i = 0; i < array.length; ++i) {
            array[i] = copy.remove(generateInt(copy.size()));
        }
    }

    public void randomizeArrayOrder(final float[] array) {
        if (array == null || array.length == 0) {
            return;
        }

        final List<Float> copy = new ArrayList<>(array.length);
        for (int i = 0; i < array.length; ++i) {
            copy.add(array[i]);
        }

        for (int i = 0; i < array.length; ++i) {
            array[i] = copy.remove(generateInt(copy.size()));
        }
    }

    public void randomizeArrayOrder(final double[] array) {
        if (array == null || array.length == 0) {
            return;
        }

        final List<Double> copy = new ArrayList<>(array.length);
        for (int i = 0; i < array.length; ++i) {
            copy.add(array[i]);
        }

        for (int i = 0; i < array.length; ++i) {
            array[i] = copy.remove(generateInt(copy.size()));
        }
    }

    public void randomizeArrayOrder(final char[] array) {
        if (array == null || array.length == 0) {
            return;
        }

        final List<Character> copy = new ArrayList<>(array.length);
        for (int i = 0; i < array.length; ++i) {
            copy.add(array[i]);
        }

        for (int i = 0; i < array.length; ++i) {
            // Same draw-without-replacement shuffle as the other overloads.
            array[i] = copy.remove(generateInt(copy.size()));
        }
    }

    public <T> void randomizeArrayOrder(final T[] array) {
        if (array == null || array.length == 0) {
            return;
        }

        final List<T> copy = new ArrayList<>(array.length);
        for (int i = 0; i < array.length; ++i) {
            copy.add(array[i]);
        }

        for (int i = 0; i < array.length; ++i) {
            // Null elements are moved like any other value.
            array[i] = copy.remove(generateInt(copy.size()));
        }
    }

    public <T> void randomizeListOrder(final List<T> list) {
        // Returns early when CollectionUtil.isEmpty reports the list empty, leaving it unchanged.
        if (CollectionUtil.isEmpty(list)) {
            return;
        }

        // The copy must be taken before clear(); the list must support clear and add, or they
        // throw UnsupportedOperationException.
        final List<T> copy = new ArrayList<>(list);
        list.clear();

        while (!copy.isEmpty()) {
            // Each round moves one uniformly chosen remaining element to the end of the list, so
            // all orders are equally likely and the list ends with its original size.
            list.add(copy.remove(generateInt(copy.size())));
        }
    }

}
