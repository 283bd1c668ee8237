package com.prirelia.chat;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

import static org.junit.Assert.assertTrue;

/** Job 12: JvmTest, the plain-JVM check of Json, Api, Http and Ws, passes against the running server. */
public class JvmTestTest {
    @SuppressWarnings("removal")
    @Test public void netLayerChecksPass() throws Exception {
        for (int i = 0; i < 150 && !Http.probe(Http.base(), 1000); i++) Thread.sleep(200); // the build starts the server alongside
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        // JvmTest ends a failed run with System.exit(1); turn that into a failure of this test.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            JvmTest.main(new String[]{"888"});
        } catch (SecurityException exited) {
        } finally {
            System.setSecurityManager(null);
            System.setOut(out);
            System.out.print(buf.toString("UTF-8"));
        }
        String shown = buf.toString("UTF-8");
        assertTrue(shown, shown.trim().endsWith("NATIVE NET LAYER OK"));
    }
}
