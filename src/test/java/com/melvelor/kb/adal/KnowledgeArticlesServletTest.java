/*
 * Runs the servlet's GET handling against a CRM stub that is started once for the class as a
 * separate Java process. Each test captures what the servlet writes through a mocked response and
 * compares it as a string. This JVM and the stub load the same property file, so their sign-in
 * settings match until a test overrides one.
 */
package com.melvelor.kb.adal;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.*;

import java.io.*;
import javax.servlet.http.*;
import org.junit.*;

public class KnowledgeArticlesServletTest {
	static Process stub;

	@BeforeClass
	public static void startStub() throws Exception {
		System.getProperties().load(new FileInputStream("stubs/stub.properties"));
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CrmStub.java").start();
		// Blocks until the stub prints its listening line, so no test connects before the server
		// is up.
		new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	String get() throws Exception {
		StringWriter out = new StringWriter();
		HttpServletResponse response = mock(HttpServletResponse.class);
		when(response.getWriter()).thenReturn(new PrintWriter(out));
		new KnowledgeArticlesServlet().doGet(mock(HttpServletRequest.class), response);
		return out.toString();
	}

	@Test
	public void listsUsersWithoutJobFunction() throws Exception {
		assertEquals("Served at: null\n{\"value\":[{\"internalemailaddress\":\"ann@example.com\"},{\"internalemailaddress\":\"cy@example.com\"}]}", get());
	}

	@Test
	public void refusedSignInListsNoUsers() throws Exception {
		System.setProperty("aad.password", "wrong");
		String out = get();
		System.setProperty("aad.password", "secret");
		assertEquals("Served at: null", out);
	}
}
