package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The pull parser the pages read replies with: kXML2's parser, with the names the pages call it
 * by. The advancing calls throw no checked exception, so a parse error ends the caller's loop
 * through its catch of Exception.
 */
public class XmlReader extends KXmlParser {

	public void open(Reader reader) throws XmlPullParserException {
		setInput(reader);
	}

	public int next() {
		try {
			return super.next();
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e.toString());
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public int nextEvent() {
		return next();
	}

	public int advance() {
		return next();
	}

	public int prepare() {
		return next();
	}

	public int skip() {
		return next();
	}

	public String text() {
		return getText();
	}

	public String readText() {
		return getText();
	}

	public String getValue() {
		return getText();
	}

	public String readValue() {
		return getText();
	}
}
