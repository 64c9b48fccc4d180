/*
 * Checks the preference service across sessions: system preferences set by admin are seen by other
 * users and cleared by setting null, user preferences are kept separately for each user, and input
 * directories set by admin are read back by another user.
 */
package oracle.imaging.preference;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import oracle.imaging.PreferenceService;
import oracle.imaging.TestHost;
import oracle.imaging.application.Definitions;

import org.junit.jupiter.api.Test;

public class PreferenceServiceTest
{
  /** System preferences are shared and removed with null, user preferences belong to their user. */
  @Test
  public void keepsSystemAndUserPreferencesAndInputDirectories() throws Exception
  {
    PreferenceService admin = Definitions.admin().getPreferenceService();
    PreferenceService bob = TestHost.login("bob").getPreferenceService();
    admin.setSystemPreference("UIMaxSearchResults", "77");
    assertEquals("77", bob.getSystemPreference("UIMaxSearchResults"));
    admin.setSystemPreference("UIMaxSearchResults", null);
    // A new session for bob reads the cleared value, so removal with null is stored and not kept
    // per session.
    assertNull(TestHost.login("bob").getPreferenceService().getSystemPreference("UIMaxSearchResults"));

    admin.setUserPreference("ResultsPerPage", "25");
    bob.setUserPreference("ResultsPerPage", "10");
    assertEquals("25", TestHost.login("admin").getPreferenceService().getUserPreference("ResultsPerPage"));
    assertEquals("10", TestHost.login("bob").getPreferenceService().getUserPreference("ResultsPerPage"));
    // alice never set the preference, so she gets null and not another user's value.
    assertNull(TestHost.login("alice").getPreferenceService().getUserPreference("ResultsPerPage"));

    String[] directories = { TestHost.domain() + "/scans", TestHost.domain() + "/faxes" };
    admin.setInputDirectories(directories);
    assertArrayEquals(directories, bob.getInputDirectories());
  }
}
