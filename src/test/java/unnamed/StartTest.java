package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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

	/** Job 1: the sign-in reply is cut out between markers, here of equal length. */
	@Test
	public void cutsBetweenMarkersOfEqualLength() throws Exception {
		Class<?> utils = Emulator.cls("Utils");
		assertEquals("<b>x<e>", new String((byte[]) Emulator.call(utils, "substringBetween", "<b>x<e>y".getBytes(), "<b>", "<e>")));
		assertEquals("<b>x<e>", new String((byte[]) Emulator.call(utils, "substringBetween", "<b>x<e>".getBytes(), "<b>", "<e>")));
	}

	/** Job 1: a reply that ends in part of a start marker holds no section. */
	@Test
	public void findsNoSectionInAReplyEndingInPartOfAMarker() throws Exception {
		assertNull(Emulator.call(Emulator.cls("Utils"), "substringBetween", "<Result>0</Result><Welc".getBytes(), "<WelcomeInfo>", "</WelcomeInfo>"));
	}

	/** Job 1: an entry removed from the permanent store (where the account is kept) is gone. */
	@Test
	public void removesAPermanentEntry() throws Exception {
		Object store = Emulator.call(Emulator.cls("RmsStore"), "getInstance");
		Emulator.call(store, "put", "removed", new byte[] { 1 }, true);
		Emulator.call(store, "remove", "removed", true);
		assertNull(Emulator.call(store, "get", "removed", true));
	}

	/** Job 1: a record store deleted while still open is gone with its records. */
	@Test
	public void deletesAnOpenRecordStore() throws Exception {
		Object cache = Emulator.cls("RecordStoreCache").getConstructor(String.class).newInstance("deleted");
		Emulator.call(cache, "open");
		Emulator.call(cache, "put", "kept", new byte[] { 1 });
		Emulator.call(cache, "delete");
		Emulator.call(cache, "open");
		assertNull(Emulator.call(cache, "get", "kept"));
		Emulator.call(cache, "close");
		Emulator.call(cache, "close");
	}
}
