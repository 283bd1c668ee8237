package com.prirelia.chat;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** Api.body: the ordered request body built from alternating keys and values. */
public class ApiTest {
    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(Object... kv) throws Exception {
        Method m = Api.class.getDeclaredMethod("body", Object[].class);
        m.setAccessible(true);
        return (Map<String, Object>) m.invoke(null, (Object) kv);
    }

    @Test public void bodyKeepsOrderDropsTrailingKeyAndKeepsLastRepeat() throws Exception {
        assertEquals("{\"b\":2,\"a\":3}", Json.write(body("b", 2, "a", 1, "a", 3)));
        assertEquals("{\"a\":1}", Json.write(body("a", 1, "b")));
        assertEquals("{\"n\":null}", Json.write(body("n", null)));
    }
}
