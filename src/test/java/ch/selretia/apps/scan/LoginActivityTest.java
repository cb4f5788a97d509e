package ch.selretia.apps.scan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class LoginActivityTest extends AppTest {

	@Test
	public void loginOpensScanScreen() throws Exception {
		LoginActivity login = logIn("alice", "secret");
		assertEquals(ScanActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
