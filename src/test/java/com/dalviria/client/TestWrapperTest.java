/*
 * Runs TestWrapper's main in a child JVM with the same class path and the maestro.host that
 * Fixtures.service set, then checks its exit code and the lines the service printed. A service
 * that accepts the password must see a login, a purge of zero songs and a logout; one that refuses
 * it must make the child exit with 1.
 */
package com.dalviria.client;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import com.dalviria.stubs.MaestroService;

/** The wrapper program, run in a JVM of its own against the stand-in service. */
public class TestWrapperTest {

	private int runWrapper() throws Exception {
		// The host property has to be passed on explicitly with -D, since system properties set in
		// this JVM are not inherited by the child.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dmaestro.host=" + System.getProperty("maestro.host"),
				TestWrapper.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		return process.waitFor();
	}

	@Test
	public void logsInAndPurgesAndLogsOutAtExit() throws Exception {
		MaestroService service = Fixtures.service(Fixtures.PASSWORD);
		try {
			assertEquals(0, runWrapper());
			Fixtures.waitForLine(service, 0, "login of " + Fixtures.EMAIL);
			Fixtures.waitForLine(service, 0, "purged 0 songs");
			Fixtures.waitForLine(service, 0, "logout of session");
		} finally {
			service.stop();
		}
	}

	@Test
	public void exitsWithOneWhenTheLoginFails() throws Exception {
		// The service expects a different password, so the wrapper's login with the usual one is
		// refused.
		MaestroService service = Fixtures.service("another password");
		try {
			assertEquals(1, runWrapper());
			Fixtures.waitForLine(service, 0, "login refused");
		} finally {
			service.stop();
		}
	}
}
