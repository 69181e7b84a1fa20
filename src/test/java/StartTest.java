import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {

	private Handset handset;

	@After
	public void stop() {
		handset.stop();
	}

	@Test
	public void startsToTheMainMenu() {
		handset = Handset.toMenu();
		assertEquals(2, handset.screen());
	}
}
