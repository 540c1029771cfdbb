package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	/** Job 1: the program signs in through the gateway and opens the home page. */
	@Test
	public void signsInThroughTheGatewayAndOpensTheHomePage() throws Exception {
		Object user = Emulator.call(Emulator.call(Emulator.cls("RmsStore"), "getInstance"), "getUser");
		assertTrue(((String) Emulator.get(user, "token")).startsWith("139"));
		assertEquals(0, Emulator.topType());
		assertTrue(Emulator.screen().contains("版面选择"));
	}
}
