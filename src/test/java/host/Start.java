package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under the host stand-in: mvn test -Dtest=Start -Ddevice=tablet|phone
 * -Dscript=FILE. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		String script = System.getProperty("script");
		// Any device but phone, or none at all, gives the tablet screen.
		Host host = new Host(System.getProperty("device"), Host.scriptUrl(script), System.out);
		host.play(script);
	}
}
