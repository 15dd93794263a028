/*
 * Checks that both instantiators build an object without running its constructor: the static count
 * stays 0, and the field initializer never sets value to 7.
 */
package org.brasalor.instantiator.sun;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InstantiatorsTest {

    static class Counted {
        static int constructed;
        int value = 7;

        Counted() {
            constructed++;
        }
    }

    @Test
    public void instancesAreMadeWithoutRunningTheirConstructor() {
        // The count is static, so it is reset before counting.
        Counted.constructed = 0;
        Counted unsafe = new UnsafeInstantiator<>(Counted.class).newInstance();
        Counted reflective = new ReflectiveInstantiator<>(Counted.class).newInstance();
        assertEquals(0, Counted.constructed);
        assertEquals(0, unsafe.value);
        assertEquals(0, reflective.value);
    }
}
